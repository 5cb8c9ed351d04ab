/*
 * Compacts lists of protobuf records by clearing sort-column values that repeat the previous
 * record, and restores them on decoding. Both directions run through iterateFields, which keeps a
 * builder holding the previous record's column values. A record that lacks a column the previous
 * one had is flagged through its as_default field. Pivots and odds are packed into scaled
 * integers.
 */
package almerix.lib.sports.codec;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import almerix.lib.feed.api.twoside.PivotBias;

class Util {

    public static <T extends Message> List<T> encodeRecyclables(List<T> records, List<String> sortColumns) {
        if (records.isEmpty()) {
            return new ArrayList<>();
        }
        if (!sortColumns.isEmpty()) {
            // Sorting mutates the caller's list, so equal column values end up adjacent and more
            // of them get cleared.
            Collections.sort(records, new ColumnComparator(sortColumns));
        }
        List<FieldDescriptor> recyclableFields = getFieldDescriptors(records.get(0).getDescriptorForType(), sortColumns);
        return iterateFields(records, recyclableFields, (memory, record, field, toDefault) -> {
            // The flag is per record, so every field call returns here and no column of a flagged
            // record is cleared; decoding then leaves all its columns alone.
            if (toDefault) {
                record.setField(record.getDescriptorForType().findFieldByName("as_default"), true);
                return;
            }
            Object fieldValue = record.getField(field);
            if (memory.hasField(field) && memory.getField(field).equals(fieldValue))
                record.clearField(field);
        });
    }

    public static <T extends Message> List<T> decodeRecyclables(List<T> records, List<String> sortColumns) {
        if (records.isEmpty()) {
            return new ArrayList<>();
        }
        List<FieldDescriptor> recyclableFields = getFieldDescriptors(records.get(0).getDescriptorForType(), sortColumns);
        return iterateFields(records, recyclableFields, (memory, record, field, unUsed) -> {
            boolean asDefault = (Boolean) record.getField(record.getDescriptorForType().findFieldByName("as_default"));
            // Unflagged records inherit each unset column from memory, which by now holds the
            // previous record's full value.
            if (!asDefault && !record.hasField(field)) {
                record.setField(field, memory.getField(field));
            }
        });
    }

    @FunctionalInterface
    public interface RecordFieldLambda {
        void accept(Message.Builder memory, Message.Builder builder, FieldDescriptor field, boolean toDefaultFlag);
    }

    @SuppressWarnings("unchecked")
    static <T extends Message> List<T> iterateFields(List<T> records, List<FieldDescriptor> columns, RecordFieldLambda handler) {
        Message.Builder memory = null;
        if (!records.isEmpty()) {
            memory = records.get(0).newBuilderForType();
        }
        List<T> compressed = new ArrayList<>();
        for (Message record : records) {
            Message.Builder mutableCopy = record.toBuilder();
            boolean toDefault = needsAsDefault(mutableCopy, memory, columns);
            for (FieldDescriptor field : columns) {
                handler.accept(memory, mutableCopy, field, toDefault);
                // Memory takes the restored or original value, never the cleared one, because a
                // cleared field falls back to the unmodified record.
                memory.setField(field, mutableCopy.hasField(field) ? mutableCopy.getField(field) : record.getField(field));
            }
            compressed.add((T) mutableCopy.build());
        }
        return compressed;
    }

    /**
     * True when any column is unset here but set in memory, e.g. the first record has a value and
     * the second has none.
     */
    static boolean needsAsDefault(Message.Builder record, Message.Builder memory, List<FieldDescriptor> columns) {
        for (FieldDescriptor field : columns) {
            if (!record.hasField(field) && memory.hasField(field)) {
                return true;
            }
        }
        return false;
    }

    static List<FieldDescriptor> getFieldDescriptors(Descriptor msgType, List<String> fields) {
        return fields.stream().map(column -> msgType.findFieldByName(column)).collect(Collectors.toList());
    }

    public static int encodePivot(PivotBias bias, float pivot) {
        // Example: pivot -1.3 gives round(5.2) = 5, and HOST makes it -5; the input sign is
        // dropped and only the bias sets it.
        int output = Math.round(Math.abs(pivot) * 4); // 0.25 granularity
        if (bias == PivotBias.HOST) {
            output *= -1;
        }
        return output;
    }

    /**
     * Only the sign carries the bias, so a zero pivot decodes as NEUTRAL whatever bias was
     * encoded.
     */
    public static PivotBias decodePivotBias(int pivot) {
        if (pivot < 0) {
            return PivotBias.HOST;
        } else if (pivot > 0) {
            return PivotBias.GUEST;
        }
        return PivotBias.NEUTRAL;
    }

    public static float decodePivot(int pivot) {
        // Example: -5 gives 1.25.
        return Math.abs(pivot / 4f);
    }

    public static int encodeOdd(float rate, int precision) {
        // Example: rate 2.35 at precision 2 gives 235.
        return (int) Math.round(rate * Math.pow(10, precision));
    }

    public static float decodeOdd(int rate, int precision) {
        return (float) (rate / Math.pow(10, precision));
    }

    public static StringPool createStringPool() {
        return new StringPool();
    }
}
