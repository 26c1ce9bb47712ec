package com.norrelia.mytrails.util;

import org.apache.commons.validator.routines.RegexValidator;

import java.io.Serializable;

public class IpAddressValidator implements Serializable {

    /**
     * One shared instance is enough because the validator keeps no per-call state.
     */
    private static final IpAddressValidator INSTANCE = new IpAddressValidator();

    public static IpAddressValidator getInstance() {
        return INSTANCE;
    }

    private final RegexValidator PATTERN = new RegexValidator(
            "^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$");

    public boolean isValid(String ip) {
        return matchesFormat(ip);
    }

    public boolean matchesFormat(String ip) {
        String[] pieces = PATTERN.match(ip);
        // RegexValidator returns null when the whole input does not match, so wrong formats stop
        // here.
        if (pieces == null) {
            return false;
        }

        for (int i = 0; i <= 3; i++) {
            String field = pieces[i];
            if (field == null || field.length() <= 0) {
                return false;
            }

            try {
                int iField = Integer.parseInt(field);
                if (iField > 255) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }

        return true;
    }
}
