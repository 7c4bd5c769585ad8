/*
 * Plain mutable record with a position, size, offsets, four box edges, several int counters and
 * links to a Sprite and an Entity.
 */
package com.dalrevan.ChiKuneDoLite;

final class Block {
    int x;
    int y;
    short width;
    short height;
    int offsetX;
    short offsetY;
    short boxLeft;
    short boxTop;
    short boxRight;
    short boxBottom;
    int flags;
    int value;
    int index;
    int kind;
    int cost;
    int timer;
    int weight;
    Sprite position;
    Entity entity;
}
