/*
 * Orders protobuf messages of one type by a list of field names, comparing column by column and
 * returning the first non-zero result, so later columns only break ties. Each value is read
 * through the message descriptor and compared by its protobuf type. Enums compare by number,
 * scalars and strings by their boxed Java compareTo, and bytes as unsigned. Message and group
 * fields throw UnsupportedOperationException.
 */
package almerix.lib.sports.codec;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import java.util.Comparator;
import java.util.List;

class ColumnComparator<T extends Message> implements Comparator<T> {

    /**
     * Column names in priority order; the first column decides unless its two values are equal.
     */
    final List<String> columns;

    public ColumnComparator(List<String> columns) {
        this.columns = columns;
    }

    @Override
    public int compare(T lhs, T rhs) {
        for (String column : columns) {


            // The field is looked up on the left message's descriptor and then read from both
            // messages, so both are expected to share that type.
            Descriptors.FieldDescriptor field = lhs.getDescriptorForType().findFieldByName(column);
            Object leftField = lhs.getField(field);
            Object rightField = rhs.getField(field);
            int fieldCompare;
            switch (field.getType()) {
                case ENUM:
                    Descriptors.EnumValueDescriptor lhsEnum = (Descriptors.EnumValueDescriptor) leftField;
                    Descriptors.EnumValueDescriptor rhsEnum = (Descriptors.EnumValueDescriptor) rightField;

                    // Enums sort by their declared number, not by name: numbers 2 and 5 give -1.
                    if (lhsEnum.getNumber() < rhsEnum.getNumber()) {
                        fieldCompare = -1;
                    }
                    else if (lhsEnum.getNumber() == rhsEnum.getNumber()) {
                        fieldCompare = 0;
                    }
                    else {
                        fieldCompare = 1;
                    }
                    break;

                case DOUBLE:
                case FLOAT:
                case INT64:
                case UINT64:
                case INT32:
                case FIXED64:
                case FIXED32:
                case BOOL:
                case STRING:
                case UINT32:
                case SFIXED32:
                case SFIXED64:
                case SINT32:
                case SINT64:
                    // BOOL sorts false before true, and STRING compares character by character,
                    // following the boxed types' own compareTo.
                    Comparable<Object> lhsField = (Comparable<Object>)leftField;
                    fieldCompare = lhsField.compareTo(rightField);
                    break;

                case BYTES:
                    // Bytes compare as unsigned values, so a leading 0x80 sorts after 0x7F.
                    fieldCompare = ByteString.unsignedLexicographicalComparator().compare((ByteString) leftField, (ByteString) rightField);
                    break;

                default:
                    //GROUP, MESSAGE,
                    throw new UnsupportedOperationException("Field recycler cannot sort non primitive types");
            }

            if (fieldCompare != 0) {
                return fieldCompare;
            }

        }

        // All columns equal, or an empty column list, makes the two messages equal.
        return 0;
    }

}
