/*
 * Holds a fixed table of twelve theme attribute ids in ascending order.
 */
package unnamed;

public abstract class ThemeAttrs {
    public static final int[] THEME_ATTRS = {16842948, 16842987, 16842993, 2130903481, 2130903482, 2130903483, 2130903484, 2130903485, 2130903628, 2130903906, 2130903959, 2130903965};
}
