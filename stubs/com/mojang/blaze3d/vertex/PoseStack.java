// Stand-in for Minecraft's PoseStack, handed to render calls.
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
