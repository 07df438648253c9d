/*
 * Holds one card design's layout and shop data, filled either by the full constructor or by JSON
 * binding through the no-argument constructor. Sizes and paddings are fractions that CardGenerator
 * multiplies by the card's pixel height or width. Colors are strings handed to Color.parseColor.
 * Unlock state combines the free flag, the purchase flag and a premium check. Price text and price
 * value are read from shared preferences keyed by sku.
 */
package com.quadatra.alarm.reminderAlertv1.cards;

import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.helper.PremiumManager;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;

public class CardTemplate {

    private int id;
    /**
     * Resource name that getPreviewResId maps to a drawable; null or an unknown name gives
     * ic_no_card.
     */
    private String cardRes;
    /**
     * Color string for Color.parseColor, which throws IllegalArgumentException on a format it
     * cannot read.
     */
    private String textColor;
    private String dateColor;
    /**
     * Starting font size as a fraction of card height: 0.08 on a 1000 px card starts at 80 px
     * before any shrinking.
     */
    private double textSize;
    /**
     * Extra space added between lines, as a fraction of card height: 0.02 on 1000 px adds 20 px.
     */
    private double lineSpacing;
    /**
     * Top and bottom paddings are fractions of card height; left and right paddings are fractions
     * of width.
     */
    private double paddingTop;
    private double paddingBottom;
    private double paddingLeft;
    private double paddingRight;
    private int maxCharacters;
    /**
     * Used as an index into a three-element array, so values outside 0 to 2 throw when rendering.
     */
    private int textAlignmentHorizontally; // 0 -> Left, 1 -> Center 2 -> Right
    private int textAlignmentVertically; // 0 -> Top, 1 -> Center 2 -> Bottom
    private boolean availableFree;
    /**
     * Set from saved unlocks when the cache loads, and by unlock.
     */
    private boolean purchased = false;
    private String sku;
    private String price = "";
    private double priceValue = 1.0;
    private String description = "";
    /**
     * Marks placeholder entries that pad the card list to a multiple of three; these have no other
     * data set.
     */
    private boolean isDump = false;

    /**
     * Lets JSON binding and the placeholder code create empty instances whose fields are filled
     * afterwards.
     */
    public CardTemplate() {
        super();
    }

    /**
     * Leaves purchased, description, price and the dump flag at their defaults.
     */
    public CardTemplate(int id, String cardRes,
                        String textColor, String dateColor,
                        double textSize, double lineSpacing,
                        double paddingTop, double paddingBottom,
                        double paddingLeft, double paddingRight,
                        int maxCharacters, int textAlignmentHorizontally,
                        int textAlignmentVertically, boolean availableFree, String sku) {
        this.id = id;
        this.cardRes = cardRes;
        this.textColor = textColor;
        this.dateColor = dateColor;
        this.textSize = textSize;
        this.lineSpacing = lineSpacing;
        this.paddingTop = paddingTop;
        this.paddingBottom = paddingBottom;
        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;
        this.maxCharacters = maxCharacters;
        this.textAlignmentHorizontally = textAlignmentHorizontally;
        this.textAlignmentVertically = textAlignmentVertically;
        this.availableFree = availableFree;
        this.sku = sku;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCardRes() {
        return cardRes;
    }

    public void setCardRes(String cardRes) {
        this.cardRes = cardRes;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public double getTextSize() {
        return textSize;
    }

    public void setTextSize(double textSize) {
        this.textSize = textSize;
    }

    public double getLineSpacing() {
        return lineSpacing;
    }

    public void setLineSpacing(double lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public double getPaddingTop() {
        return paddingTop;
    }

    public void setPaddingTop(double paddingTop) {
        this.paddingTop = paddingTop;
    }

    public double getPaddingBottom() {
        return paddingBottom;
    }

    public void setPaddingBottom(double paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public double getPaddingLeft() {
        return paddingLeft;
    }

    public void setPaddingLeft(double paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public double getPaddingRight() {
        return paddingRight;
    }

    public void setPaddingRight(double paddingRight) {
        this.paddingRight = paddingRight;
    }

    public int getMaxCharacters() {
        return maxCharacters;
    }

    public void setMaxCharacters(int maxCharacters) {
        this.maxCharacters = maxCharacters;
    }

    public int getTextAlignmentHorizontally() {
        return textAlignmentHorizontally;
    }

    public void setTextAlignmentHorizontally(int textAlignmentHorizontally) {
        this.textAlignmentHorizontally = textAlignmentHorizontally;
    }

    public int getTextAlignmentVertically() {
        return textAlignmentVertically;
    }

    public void setTextAlignmentVertically(int textAlignmentVertically) {
        this.textAlignmentVertically = textAlignmentVertically;
    }

    /**
     * Maps the string name to a compiled drawable id, so a new card image needs both a resource
     * and a case here. Unmatched names fall back to the no-card drawable.
     */
    public int getPreviewResId() {
        if (getCardRes() == null) {
            return R.drawable.ic_no_card;
        }

        switch (getCardRes()) {
            case "card_sonnenblumen":
                return R.drawable.card_sonnenblumen;
            case "card_tulpen":
                return R.drawable.card_tulpen;
            case "card_zuneigung":
                return R.drawable.card_zuneigung;
            case "card_chang":
                return R.drawable.card_chang;
            case "card_banner":
                return R.drawable.card_banner;
            case "card_bear":
                return R.drawable.card_bear;
            case "card_cake":
                return R.drawable.card_cake;
            case "card_gifts":
                return R.drawable.card_gifts;
            case "card_hat":
                return R.drawable.card_hat;
            case "card_pinguin":
                return R.drawable.card_pinguin;
            case "card_regen":
                return R.drawable.card_regen;
            case "card_panda":
                return R.drawable.card_panda;
            case "card_kino":
                return R.drawable.card_kino;
            case "card_tafel":
                return R.drawable.card_tafel;
            case "card_watermelon":
                return R.drawable.card_watermelon;
            case "card_clown":
                return R.drawable.card_clown;
            case "card_baum":
                return R.drawable.card_baum;
            case "card_bonbons":
                return R.drawable.card_bonbons;
            case "card_ballons_new":
                return R.drawable.card_ballons_new;
            case "card_blumen":
                return R.drawable.card_blumen;
            case "card_candles":
                return R.drawable.card_candles;
            case "card_affe":
                return R.drawable.card_affe;
            case "card_schmetterling":
                return R.drawable.card_schmetterling;
            case "card_rockstar":
                return R.drawable.card_rockstar;
            case "card_wimpel":
                return R.drawable.card_wimpel;
            case "card_zauberer":
                return R.drawable.card_zauberer;
            case "card_gitarrist":
                return R.drawable.card_gitarrist;
            case "card_heissluftballon":
                return R.drawable.card_heissluftballon;
            case "card_drache":
                return R.drawable.card_drache;
            case "card_katze":
                return R.drawable.card_katze;
            case "card_flowers":
                return R.drawable.card_flowers;
            case "card_ballongirl":
                return R.drawable.card_ballongirl;
            case "card_sailboat":
                return R.drawable.card_sailboat;
            default:
                return R.drawable.ic_no_card;
        }
    }

    public String getDateColor() {
        return dateColor;
    }

    public void setDateColor(String dateColor) {
        this.dateColor = dateColor;
    }

    public boolean isAvailableFree() {
        return availableFree;
    }

    public void setAvailableFree(boolean availableFree) {
        this.availableFree = availableFree;
    }

    public String getSku() {
        return sku;
    }

    /**
     * True if any one holds: the card is free, it was bought, or premium unlocks all cards.
     */
    public boolean isUnlocked() {
        return isAvailableFree() || purchased || PremiumManager.isAllCardsUnlocked();
    }

    /**
     * Saves the unlock by sku first, then sets the in-memory flag so isUnlocked returns true at
     * once.
     */
    public void unlock() {
        CardManager.instance.saveCardUnlocked(getSku());
        purchased = true;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    /**
     * Always returns true.
     */
    public boolean priceAvailable() {
        return true;
    }

    public boolean isDump() {
        return isDump;
    }

    public void setDump(boolean dump) {
        isDump = dump;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Reads the preference key made of sku plus "_priceText": sku "abc" reads "abc_priceText".
     * Gives an empty string when the key is absent.
     */
    public String getPrice() {
        return SettingsManager.instance.getPrefs().getString(sku + "_priceText", "");
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * Reads the float preference sku plus "_priceValue", defaulting to 0.99. Widening to double
     * keeps float rounding, so 0.99f becomes about 0.9900000095.
     */
    public double getPriceValue() {
        return SettingsManager.instance.getPrefs().getFloat(sku + "_priceValue", 0.99f);
    }

    public void setPriceValue(double priceValue) {
        this.priceValue = priceValue;
    }

}
