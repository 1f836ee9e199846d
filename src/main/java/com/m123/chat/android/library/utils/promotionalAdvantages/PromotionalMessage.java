package com.m123.chat.android.library.utils.promotionalAdvantages;

/**
 * Holds one promo text, its drawable id and its advantage code. Fields are set only in the
 * constructor.
 */
public class PromotionalMessage {

    /** Promo message text **/
    private String text;

    /** Drawable id shown in the promo message **/
    private int drawableId;

    /** Advantage code **/
    private String advantage;

    public PromotionalMessage(String text, int drawableId, String advantage) {
        this.text = text;
        this.drawableId = drawableId;
        this.advantage = advantage;
    }

    public String getText() {
        return text;
    }

    public int getDrawableId() {
        return drawableId;
    }
}
