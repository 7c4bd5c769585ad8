/*
 * Class whose static initializer only creates a Random and discards it.
 */
package com.dalrevan.ChiKuneDoLite;

import java.util.Random;

final class RandomHolder {
    static {
        new Random();
    }
}
