// Stand-in for com.mojang.brigadier.exceptions.SimpleCommandExceptionType, which can't be had here.
package com.mojang.brigadier.exceptions;

public class SimpleCommandExceptionType {
}
