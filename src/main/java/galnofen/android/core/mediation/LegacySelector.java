/*
 * Builds a lottery pool from a JSON object that maps plugin keys to weights, giving each
 * positively weighted key tickets in proportion to its share. Random draws then hand out keys,
 * each at most once, until the pool is empty.
 */
package galnofen.android.core.mediation;

import java.util.ArrayList;
import java.util.Random;

import galnofen.android.GalnofenException;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Selects a configured plugin based on its priority/weight, using a weighted tickets lottery to
 * choose plugins.
 *
 */
public class LegacySelector implements Selector {

    private static Logger log = new Logger(LegacySelector.class);

    private ArrayList<String> pool = new ArrayList<String>();

    private int maxSize = 20;

    public LegacySelector(JSONObject conf) throws GalnofenException {
        JSONArray arr = conf.names();
        // An object with no keys has no names, so selection fails at construction.
        if (arr == null) {
            throw new GalnofenException("empty selection");
        }
        double totalWeight = 0;
        for (int i = 0; i < arr.length(); i++) {
            // Missing or non-numeric values read as NaN and fail this test, so only positive
            // weights add to the total.
            double weight = conf.optDouble(arr.optString(i));
            if (weight > 0)
                totalWeight += weight;
        }
        for (int i = 0; i < arr.length(); i++) {
            String key = arr.optString(i);
            double pluginWeight = conf.optDouble(key);
            if (Double.isNaN(pluginWeight) || pluginWeight <= 0)
                continue;
            // Example: weights a=3 and b=1 give a total of 4, so a gets (int)(0.75*20)=15 and b
            // gets 5; the inclusive loop adds 16 and 6 tickets, so even a tiny weight gets one.
            int count = (int) ((pluginWeight / totalWeight) * maxSize);
            for (int j = 0; j <= count; j++) {
                pool.add(key);
            }
        }
    }

    @Override
    public String next() {
        String key;
        if (pool.size() == 0) {
            key = null;
        } else {
            int index = new Random(System.nanoTime()).nextInt(pool.size());
            key = pool.get(index);
            String s = key;
            // drop every ticket of the chosen plugin so it is not picked again
            pool.removeAll(new ArrayList<String>(1) {
                {
                    add(s);
                }
            });
        }
        return key;
    }

}
