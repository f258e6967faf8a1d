package org.cyrelin.ampliconseq;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A table of values held by key and field name. Keys keep the order in which they were added.
 * Absent keys, fields and values all read as an empty string.
 */
public class Metadata {
    
    private List<String> fields = Collections.emptyList();
    
    private Map<String, String[]> values = new LinkedHashMap<String, String[]>();
    
    public Metadata() {
    }
    
    public void setFields(String[] fields) {
        this.fields = Arrays.asList(fields.clone());
    }
    
    /**
     * values[i] is the value of field i; missing trailing values are empty. An existing key is
     * replaced when overwrite is true and rejected otherwise.
     */
    public void addValues(String key, String[] values, boolean overwrite) {
        if (values.length > fields.size()) {
            throw new IllegalArgumentException("More values than fields for " + key);
        }
        if (!overwrite && this.values.containsKey(key)) {
            throw new IllegalArgumentException("Duplicate key " + key);
        }
        String[] row = new String[fields.size()];
        for (int i = 0; i < row.length; i++) {
            row[i] = i < values.length && values[i] != null ? values[i] : "";
        }
        this.values.put(key, row);
    }
    
    public boolean hasField(String field) {
        return fields.contains(field);
    }
    
    public String getValue(String key, String field) {
        String[] row = values.get(key);
        int index = fields.indexOf(field);
        return row == null || index < 0 ? "" : row[index];
    }
    
    /**
     * True when the field exists and at least one key has a non-empty value for it.
     */
    public boolean isFieldPopulated(String field) {
        for (String key : values.keySet()) {
            if (!getValue(key, field).isEmpty()) {
                return true;
            }
        }
        return false;
    }
    
    public Set<String> getKeys() {
        return Collections.unmodifiableSet(values.keySet());
    }
    
    /**
     * Joins the distinct non-empty values of the field for the given keys, in the order first
     * seen, e.g. "Tumour,Normal".
     */
    public String getConcatenatedUniqueValues(Collection<String> keys, String field, String separator) {
        Set<String> uniqueValues = new LinkedHashSet<String>();
        for (String key : keys) {
            String value = getValue(key, field);
            if (!value.isEmpty()) {
                uniqueValues.add(value);
            }
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (String value : uniqueValues) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append(separator);
            }
            stringBuilder.append(value);
        }
        return stringBuilder.toString();
    }
    
}
