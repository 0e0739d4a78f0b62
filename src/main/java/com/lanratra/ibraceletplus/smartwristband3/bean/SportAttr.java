/*
 * The static block fills three parallel arrays indexed by type. It first gives all 21 types the
 * "Other sport" text, icon and grey, then overwrites the named types, so types 5 to 9, 14, 18 and
 * 19 keep the defaults. Only after that does it copy names into the band's page list, so iaUiText
 * picks up the final names.
 */
package com.lanratra.ibraceletplus.smartwristband3.bean;

import com.lanratra.ibraceletplus.smartwristband3.R;

import java.util.Arrays;
import java.util.List;

/**
 * Name, icon and colour of each sport type. A record's type (0 to 20) is the index into the
 * arrays; 0 is walking (the day's steps) and 12 sleep. Types without a name show "Other sport".
 */
public class SportAttr {

    /** Types always listed on the sport card, even with no record today: walking, running, cycling. */
    public static List<Integer> alDef = Arrays.asList(0, 1, 2);

    /**
     * Public and writable, so changing an entry changes that type's name or icon for every reader.
     */
    public static int[] iaMainText = new int[21];
    public static int[] iaMainIcon = new int[21];
    private static int[] iaMainColor = new int[21];

    /** The sports the band can show on its own pages ("Customize_Ui_sport" ids) and their names. */
    public static int[] iaUiId = {1, 2, 3, 4, 10, 11, 13, 15, 16, 17, 20};
    /**
     * Parallel to iaUiId: iaUiText[i] names sport iaUiId[i], so index 4 holds swimming's name
     * because iaUiId[4] is 10.
     */
    public static int[] iaUiText = new int[iaUiId.length];

    static {
        for (int type = 0; type < iaMainText.length; type++) {
            set(type, R.string.sport_type_other, R.drawable.sport_type_other, 0xFF9E9E9E);
        }
        set(0, R.string.sport_type_walking, R.drawable.sport_type_walking, 0xFF4CAF50);
        set(1, R.string.sport_type_running, R.drawable.sport_type_running, 0xFFF44336);
        set(2, R.string.sport_type_cycling, R.drawable.sport_type_cycling, 0xFF2196F3);
        set(3, R.string.sport_type_hiking, R.drawable.sport_type_hiking, 0xFF795548);
        set(4, R.string.sport_type_climbing, R.drawable.sport_type_climbing, 0xFF9C27B0);
        set(10, R.string.sport_type_swimming, R.drawable.sport_type_swimming, 0xFF00BCD4);
        set(11, R.string.sport_type_basketball, R.drawable.sport_type_basketball, 0xFFFF9800);
        set(12, R.string.sport_type_sleep, R.drawable.sport_type_sleep, 0xFF3F51B5);
        set(13, R.string.sport_type_jumping_rope, R.drawable.sport_type_jumping_rope, 0xFFE91E63);
        set(15, R.string.sport_type_football, R.drawable.sport_type_football, 0xFF8BC34A);
        set(16, R.string.sport_type_table_tennis, R.drawable.sport_type_table_tennis, 0xFFFFC107);
        set(17, R.string.sport_type_badminton, R.drawable.sport_type_badminton, 0xFF009688);
        set(20, R.string.sport_type_tennis, R.drawable.sport_type_tennis, 0xFFCDDC39);
        // Must run after the set calls, or it would copy the "Other sport" defaults.
        for (int i = 0; i < iaUiId.length; i++) {
            iaUiText[i] = iaMainText[iaUiId[i]];
        }
    }

    private static void set(int type, int text, int icon, int color) {
        iaMainText[type] = text;
        iaMainIcon[type] = icon;
        iaMainColor[type] = color;
    }

    /** The type's colour (ARGB). */
    public static int getMainColor(int type) {
        // Valid for types 0 to 20; any other type throws ArrayIndexOutOfBoundsException.
        return iaMainColor[type];
    }
}
