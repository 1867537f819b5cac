package com.cat.example;

import java.util.function.BooleanSupplier;

/** Lets the phone run until a condition holds, five seconds at most. */
public final class Await {

    private Await() {
    }

    public static void until(BooleanSupplier condition) {
        for (int waited = 0; waited < 5000 && !condition.getAsBoolean(); waited += 50) {
            Phone.run(50);
        }
    }
}
