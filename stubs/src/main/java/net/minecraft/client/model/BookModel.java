// Stand-in for net.minecraft.client.model.BookModel, which can't be had here.
package net.minecraft.client.model;

public class BookModel {
}
