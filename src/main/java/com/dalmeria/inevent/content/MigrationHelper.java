/*
 * Holds SQL upgrade statements keyed by version number and a list of versions marked as applied.
 * populate fills the map only once, and get must follow it or it throws NullPointerException.
 */
package com.dalmeria.inevent.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MigrationHelper {

    public static HashMap<Integer, String> migrations = null;

    public static List<Integer> ready = null;

    public static void clear() {
        ready = new ArrayList<>();
    }

    public static void populate() {
        if(migrations == null) {

            migrations = new HashMap<>();

            // 75

            migrations.put(75, "ALTER TABLE `feed` ADD COLUMN approved BOOLEAN DEFAULT 0;");

            // 76

            migrations.put(76, "ALTER TABLE `event` ADD COLUMN pos INTEGER DEFAULT 0;");

        }
    }

    public static List<Integer> getReady() {
        return ready;
    }

    public static String get(int id) {
        return MigrationHelper.migrations.get(id);
    }

    /**
     * Creates the list on first use, so add works before clear. Duplicate ids are kept.
     */
    public static void add(int id) {
        if(ready == null) ready = new ArrayList<>();
        ready.add(id);
    }

}
