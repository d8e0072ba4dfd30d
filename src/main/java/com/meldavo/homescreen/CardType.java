/*
 * Lists the home screen card kinds, each with a fixed integer used as the RecyclerView view type,
 * and maps integers back to constants.
 */
package com.meldavo.homescreen;

import java.util.HashMap;
import java.util.Map;

public enum CardType {
    LIVE_AGENDA(0), MESSAGE(1), AGENDA(2), MEETINGS(3), SPONSOR(4), RATE(5), WALL(6);

    /**
     * Filled once in the static block from values(), so each integer from 0 to 6 maps to exactly
     * one constant.
     */
    private static Map<Integer, CardType> map = new HashMap<>();

    static {
        for (CardType cardType : CardType.values()) {
            map.put(cardType.value, cardType);
        }
    }
    private int value;

    CardType(int value) {
        this.value = value;
    }

    /**
     * Overloads the generated valueOf(String). An integer with no constant, such as 7, returns
     * null.
     */
    public static CardType valueOf(int cardType) {
        return map.get(cardType);
    }

    public int getValue() {
        return value;
    }
}
