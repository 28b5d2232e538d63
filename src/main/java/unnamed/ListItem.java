package unnamed;

/**
 * What a ListView row shows: text, a mark (image, -1 for none), colour, font style and indent.
 */
public final class ListItem {

    public String text = "";
    /**
     * -1 draws no mark; indent is in pixels.
     */
    public int image = -1;
    public int color;
    public int style;
    public int indent;
}
