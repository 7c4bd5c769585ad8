/*
 * Holds mutable per-object state as package-private fields with no behaviour of its own; other
 * code reads and writes them directly. target can point at another Entity, so instances can refer
 * to one another.
 */
package com.dalrevan.ChiKuneDoLite;

final class Entity {
    int boxRight;
    int boxBottom;
    int velX;
    int velY;
    int width;
    int height;
    byte flagsByte;
    short life;
    short maxLife;
    short power;
    short maxPower;
    int timer;
    byte stateByte;
    int health;
    int maxHealth;
    int damage;
    int energy;
    byte comboByte;
    byte moveByte;
    byte attackByte;
    byte guardByte;
    byte jumpByte;
    short spriteX;
    short spriteY;

    int frameIndex;
    int frameTick;
    short[] frameOffsets;
    int animIndex;
    int animTick;
    int x;
    int y;
    int hitStun;
    int blockStun;
    int cooldown;
    int pushBack;
    byte counterByte;
    int score;
    int round;
    int roundTime;
    int wins;
    int losses;
    int kills;
    int attackLeft;
    int attackTop;
    int attackRight;
    int attackBottom;
    int boxLeft;
    int boxTop;
    int extra;
    Sprite data;
    int holdCount;
    Entity target;
    byte landingSpeed;
    int scriptLevel;
    int fallStep;
    byte portraitId;
    int attackCooldown;
    short baseMaxLife;
    byte gradePoints;
    byte bonusCount;

    /**
     * Gives every instance its own Sprite in data, so no two entities share one.
     */
    Entity() {
        extra = 0;
        data = new Sprite();
    }
}
