// Stand-in for com.mojang.authlib.properties.Property, which can't be had here.
package com.mojang.authlib.properties;

public class Property {
}
