/*
 * Chooses, per datatype ID, a predicate that tells whether a UUID string names a system object.
 * The DATATYPE datatype is checked against a QName namespace prefix, and every other datatype is
 * checked against the plain string prefix "SYSTEM_". The choice is supplied through the
 * getSystemTypeMapping override of TypeMappingResolver. Callers reach it through the static get
 * method on a shared instance.
 */
package com.torneno.type.util;

import com.torneno.type.AppianTypeLong;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.TypeMappingResolver;
import com.google.common.collect.ImmutableMap;

import java.util.function.Predicate;

import javax.xml.namespace.QName;

public class SystemUuidPredicateResolver extends TypeMappingResolver<SystemUuidPredicateResolver.SystemUuidPredicate>{
    protected static final SystemUuidPredicateResolver INSTANCE = new SystemUuidPredicateResolver();

    protected interface SystemUuidPredicate extends Predicate<String> {}
    protected static class StringSystemUuidPredicate implements SystemUuidPredicate {
        @Override
        public boolean test(String s) {
            // Calling this with a null string throws NullPointerException.
            return s.startsWith("SYSTEM_");
        }
    }
    protected static final StringSystemUuidPredicate STRING_SYSTEM_UUID_PREDICATE = new StringSystemUuidPredicate();

    protected static class QNameSystemUuidPredicate implements SystemUuidPredicate {
        /**
         * QName.toString with an empty local part gives the namespace in braces, so this matches
         * any QName string in that namespace.
         */
        private static final String SYSTEM_QNAME_PREFIX = new QName("http://www.vendor.example/ae/types/2009", "").toString();
        @Override
        public boolean test(String s) {
            return s.startsWith(SYSTEM_QNAME_PREFIX);
        }
    }
    protected static final QNameSystemUuidPredicate QNAME_SYSTEM_UUID_PREDICATE = new QNameSystemUuidPredicate();

    /**
     * This map looks up the UUID checker to use for a specific datatype.
     * The purpose of this is to handle a special case with datatype_uuid datatype which uses qnames instead of Strings
     */
    protected static final ImmutableMap<Long, SystemUuidPredicate> DT_TO_SYS_OBJ_CHECKER = new ImmutableMap.Builder<Long, SystemUuidPredicate>().
            put(AppianTypeLong.DATATYPE, QNAME_SYSTEM_UUID_PREDICATE).build();

    @Override
    protected SystemUuidPredicate getSystemTypeMapping(Long datatypeId, ExtendedDataTypeProvider extendedDataTypeProvider) {
        // The map has only the DATATYPE entry, so any other ID, including null, gets the string
        // predicate.
        return DT_TO_SYS_OBJ_CHECKER.getOrDefault(datatypeId, STRING_SYSTEM_UUID_PREDICATE);
    }

    /**
     * Delegates to the inherited getTypeMapping on the single shared instance.
     */
    public static Predicate<String> get(Long datatypeId, ExtendedDataTypeProvider extendedDataTypeProvider) {
        return INSTANCE.getTypeMapping(datatypeId, extendedDataTypeProvider);
    }
}
