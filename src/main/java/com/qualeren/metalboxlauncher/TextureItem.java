/*
 * Mutable pair of a texture name and its integer texture id.
 */
package com.qualeren.metalboxlauncher;

public class TextureItem {
    public String name;
    public int textureID;
}
