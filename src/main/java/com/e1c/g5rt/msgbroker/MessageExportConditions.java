/*
 * Wraps a predicate over a message's header map. ExportOptions uses it to decide which messages of
 * a queue are exported.
 */
package com.e1c.g5rt.msgbroker;

import java.util.Map;
import java.util.function.Predicate;

public final class MessageExportConditions {
    /**
     * Never checked for null, so what getHeaderCondition returns is exactly what the constructor
     * received.
     */
    private Predicate<Map<String, Object>> headerCondition;

    public MessageExportConditions(Predicate<Map<String, Object>> headerCondition) {
        this.headerCondition = headerCondition;
    }

    public Predicate<Map<String, Object>> getHeaderCondition() {
        return headerCondition;
    }
}
