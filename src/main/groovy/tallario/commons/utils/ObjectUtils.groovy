package tallario.commons.utils

/**
 * Reads values out of records, whether maps or other objects.
 */
class ObjectUtils {

    /**
     * The value of a field in a record: a map key or a property. A dotted field such as
     * 'address.city' walks nested maps and objects one name at a time; a null on the way gives null.
     */
    static Object getValue(Object record, String field) {
        field.tokenize('.').inject(record) { value, name -> value?."$name" }
    }
}
