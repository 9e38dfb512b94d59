// Stand-in for authlib's Property: one named, optionally signed profile property (e.g. "textures").
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
}
