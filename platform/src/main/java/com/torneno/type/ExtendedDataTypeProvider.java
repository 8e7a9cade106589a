package com.torneno.type;

/**
 * Gives the data types that the type engine holds.
 */
public interface ExtendedDataTypeProvider {
}
