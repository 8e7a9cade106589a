package com.torneno.object.selector;

import com.torneno.object.ref.ContentRef;
import com.torneno.type.refs.Ref;
import com.google.common.annotations.VisibleForTesting;

import java.util.Comparator;

/**
 * A Comparator for TreeSet cataloging {@link Ref}s.
 * <p/>
 * Refs of the same class are ordered by content type id (for {@link ContentRef}s), then by id
 * (refs with an id first), then by uuid; otherwise they are ordered by class name. A null Ref
 * sorts last.
 */
public class RefComparator implements Comparator<Ref> {

    @Override
    public int compare(Ref o1, Ref o2) {
        // The identity check comes first, so the same instance, or two nulls, compares equal
        // before the null branches run.
        if (o1 == o2) {
            return 0;
        }
        if (o2 == null) {
            return -1;
        }
        if (o1 == null) {
            return 1;
        }

        Class o1Class = o1.getClass();
        Class o2Class = o2.getClass();
        if (o1Class == o2Class) {
            // Both refs already share a class, so a ContentRef pair is ordered by type id before
            // id and uuid.
            if (o1 instanceof ContentRef && o2 instanceof ContentRef) {
                int compareType = compareContentTypes((ContentRef)o1, (ContentRef)o2);
                if (compareType != 0) {
                    return compareType;
                }
            }
            Object id1 = o1.getId();
            Object id2 = o2.getId();
            // A ref with an id sorts before one without; two refs without ids are ordered by uuid.
            // With neither usable, two refs of one class compare 0, and a TreeSet keeps only the
            // first of them.
            if (id1 instanceof Comparable && id2 instanceof Comparable) {
                return ((Comparable)id1).compareTo(id2);
            }
            if (id1 instanceof Comparable || id2 instanceof Comparable) {
                return id1 instanceof Comparable ? -1 : 1;
            }
            Object uuid1 = o1.getUuid();
            Object uuid2 = o2.getUuid();
            if (uuid1 instanceof Comparable && uuid2 instanceof Comparable) {
                return ((Comparable)uuid1).compareTo(uuid2);
            }
        }

        return o1Class.getName().compareTo(o2Class.getName());
    }

    /**
     * Safely compares the type ids of the content refs; a null type id sorts after a non-null one.
     * <pre>
     *        [1,0]    =  1
     *        [0,1]    = -1
     *        [0,0]    =  0
     *        [0,null] = -1
     *        [null,0] =  1
     *        [null,null] = 0
     * </pre>
     *
     * @param content1 the contentRef of interest
     * @param content2 the contentRef of interest
     * @return the comparison of the type ids when both are present, -1 if only content2's type id is null,
     * 1 if only content1's type id is null, 0 if both are null
     */
    @VisibleForTesting
    int compareContentTypes(ContentRef content1, ContentRef content2) {
        Long content1TypeId = content1.getTypeId();
        Long content2TypeId = content2.getTypeId();
        if (content1TypeId != null && content2TypeId != null) {
            return content1TypeId.compareTo(content2TypeId);
        } else {
            // Only one type id is null here, and the null one sorts after the other.
            if (content1TypeId == null && content2TypeId != null) {
                return 1;
            } else if (content1TypeId != null && content2TypeId == null) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
