package com.torneno.common.url;

public class UrlStubGenerator
{
    private static final int MAX_URL_STUB_LENGTH = 30;
    private static final String INVALID_CHARACTERS = "[^A-Za-z0-9]+";

    /**
     * Runs of characters outside A-Z, a-z and 0-9 collapse to one hyphen, so at most one hyphen
     * can sit at each end. For example, " Hello, World! " becomes "hello-world".
     */
    public String generateHyphenatedUrlStub(String base, int maxUrlStubLength)
    {
        // Null and empty input are returned unchanged.
        if (base == null || base.isEmpty())
        {
            return base;
        }
        // Convert to lowercase, and replace all invalid characters with hyphens
        base = base.toLowerCase().replaceAll(INVALID_CHARACTERS, "-");
        // Trim trailing hyphens
        if (base.charAt(base.length() - 1) == '-')
        {
            base = base.substring(0, base.length() - 1);
        }
        // Trim leading hyphens
        if (!base.isEmpty() && base.charAt(0) == '-')
        {
            base = base.substring(1);
        }
        // Trim if too long
        // Case of base is empty after trimming is handled above
        if (base.length() > maxUrlStubLength)
        {
            base = base.substring(0, maxUrlStubLength);
            if (base.endsWith("-"))
            {
                base = base.substring(0, base.length() - 1);
            }
        }
        return base;
    }

    public String generateHyphenatedUrlStub(String base)
    {
        return generateHyphenatedUrlStub(base, MAX_URL_STUB_LENGTH);
    }
}
