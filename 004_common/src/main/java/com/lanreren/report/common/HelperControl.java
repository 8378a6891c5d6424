package com.lanreren.report.common;

import com.lanreren.data.outapi.ControlError;
import com.lanreren.data.outapi.ControlRule;
import com.lanreren.data.outapi.Requirement;

import java.util.ArrayList;
import java.util.HashMap;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;

/**
 * Helper about text for control description.
 *
 */
@NullMarked
public class HelperControl {

    private HelperControl () {
        // private constructor to prevent instantiation.
    }

    /**
     * Callback interface.
     */
    @FunctionalInterface
    public interface ErrorRegistration {

        /**
         * Register control error in report.
         * @param pCategory The category.
         * @param pCount The number of errors.
         * @param pCause The cause.
         * @param pWorkaround The workaround.
         */
        public void register (String pCategory, int pCount, String pCause, String pWorkaround);
    }

    /**
     * Extract control error list (pRequirements to pRegistration as callback).
     * @param pRequirements The requirement list.
     * @param pRegistration The control error register callback object.
     * @return The number of workaround (== list line in requirement control summary).
     */
    public static int formatControlSummary (final Iterable<@NonNull Requirement> pRequirements, final ErrorRegistration pRegistration) {
        // Keyed by the rule's error text, so different rules sharing one text are counted together
        // and the first rule seen supplies category and workaround.
        HashMap<@NonNull String, Integer> mapID2Count = new HashMap<>();
        HashMap<@NonNull String, ControlRule> mapID2Rule = new HashMap<>();
        for (var req : pRequirements) {
            for (var e : req.getComputed().getErrors()) {
                final @NonNull String cause = e.getRule().getError();
                var lInteger = mapID2Count.get(cause);
                if (lInteger == null) {
                    mapID2Count.put(cause, 1);
                    mapID2Rule.put(cause, e.getRule());
                } else {
                    mapID2Count.put(cause, lInteger + 1);
                }
            }
        }
        ArrayList<@NonNull String> causes = new ArrayList<>(mapID2Count.keySet());
        // Counts are small and positive, so the subtraction cannot overflow; ties keep the
        // unspecified HashMap order.
        causes.sort((pErr1,  pErr2) -> {
            Integer int2 = mapID2Count.get(pErr2);
            Integer int1 = mapID2Count.get(pErr1);
            if (int1 == null) {
                if (int2 == null) return 0;
                return 1; // null pointers to the end
            }
            if (int2 == null) return -1;
            return int2 - int1; // sort in descending order of absolute frequency of errors
        });
        // Incremented before the skips below, so the result is the number of distinct error texts.
        int lines = 0;
        for (var cause : causes) {
            ++lines;
            Integer count = mapID2Count.get(cause);
            if (count == null) {
                continue;
            }
            ControlRule rule = mapID2Rule.get(cause);
            if (rule == null) {
                continue;
            }
            // Called once per distinct error text, most frequent first.
            pRegistration.register(rule.getCategory(), count, cause, rule.getWorkaround());
        }
        return lines;
    }
}
