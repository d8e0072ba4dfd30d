package com.meldavo.homescreen;

/**
 * One card of the home screen: its title and type; the type picks the card's layout and holder.
 */
public class CardDataModel {

    private final String title;
    private final CardType cardType;

    public CardDataModel(String title, CardType cardType) {
        this.title = title;
        this.cardType = cardType;
    }

    public String getTitle() {
        return title;
    }

    public CardType getCardType() {
        return cardType;
    }
}
