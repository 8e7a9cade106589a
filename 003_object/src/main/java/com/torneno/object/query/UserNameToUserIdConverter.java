package com.torneno.object.query;

import com.torneno.security.user.service.UserService;
import com.torneno.type.refs.UserRef;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

/**
 * Converts a set of usernames to user IDs.
 */
public class UserNameToUserIdConverter {

    /**
     * Resolves a set of usernames in one userService call. get() and getAll() work only after
     * convert() has mapped every added username.
     */
    private final UserService userService;
    private final Set<String> usernames;

    private Map<String, Long> mappings;

    public UserNameToUserIdConverter(UserService userService, Set<String> usernames, Map<String, Long> mappings) {
        this.userService = userService;
        this.mappings = mappings;
        // A supplied set is kept by reference, so add() and addAll() also write into the caller's
        // set. A null set becomes an empty mutable set.
        if (usernames != null) {
            this.usernames = usernames;
        }
        else {
            this.usernames = Sets.newHashSet();
        }
    }

    /**
     * Adds a username to the converter.
     * @param username the username to add
     */
    public void add(String username) {
        usernames.add(username);
    }

    /**
     * Adds a collection of usernames to the converter.
     * @param usernames the usernames to add.
     */
    public void addAll(String[] usernames) {
        this.usernames.addAll(Lists.newArrayList(usernames));
    }

    /**
     * Gets a user ID from a username.
     * @param username the username to convert
     * @return the user ID or null if there is no user ID
     * @throws IllegalStateException if the convert() method has not yet been called
     */
    public Long get(String username) {
        checkConverted();
        return mappings.get(username);
    }

    /**
     * Gets an array of user IDs from an array of usernames.
     * @param usernames the usernames to convert
     * @return the user IDs or null if there is no user ID
     * @throws IllegalStateException if the convert() method has not yet been called
     */
    public Long[] getAll(String[] usernames) {
        checkConverted();
        Long[] ids = new Long[usernames.length];
        for (int i = 0; i < usernames.length; i++) {
            // A name with no mapping yields null at the same index, so the output always has the
            // input's length.
            ids[i] = mappings.get(usernames[i]);
        }
        return ids;
    }

    /**
     * Checks that usernames have already been converted to user IDs.
     *
     * @throws IllegalStateException if the convert() method has not yet been called
     */
    private void checkConverted() {
        // This is a size check, not a name check: adding a name after convert() fails until
        // convert() runs again.
        if (mappings != null && mappings.size() == usernames.size()) {
            return;
        }
        int numMappings = mappings == null ? 0 : mappings.size();
        throw new IllegalStateException("The convert() method must be called before using get() or getAll() to retrieve user IDs. "
                + usernames.size() + " usernames provided, but " + numMappings + " IDs are mapped.");
    }

    /**
     * Converts all usernames added to the converter to user IDs.
     */
    public void convert() {
        Set<UserRef> userRefs = userService.getUserRefs(usernames);
        if (mappings == null) {
            mappings = Maps.newHashMapWithExpectedSize(userRefs.size());
        }
        else {
            // A reused map is cleared so entries from earlier calls don't count toward the size
            // check.
            mappings.clear();
        }
        for (UserRef ref : userRefs) {
            mappings.put(ref.getUsername(), ref.getId());
        }
        // A name with no user maps to null.
        for (String username : usernames) {
            mappings.putIfAbsent(username, null);
        }
    }

}
