package com.torneno.kougar.mapper.parameters;

/**
 * Converts uuid parameters of service methods; an array of them converts a uuid array.
 */
public class UuidParameterConverter {
}
