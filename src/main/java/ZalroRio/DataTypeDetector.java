/*
 * Infers a column type name from sample string values: integer, double, currency, boolean,
 * datetime or string. It makes one character scan that clears candidate flags. Then it runs an
 * overflow check by parsing long numeric values, and tries date parsing when no other non-string
 * type survives. The flags live on the instance and are only ever cleared during detection.
 * Feeding several values to one detector therefore narrows the result to a type that every value
 * fits. Date parsing goes through one static formatter, and each use of it is synchronized.
 */
package ZalroRio;

import java.text.DecimalFormat;

public class DataTypeDetector {
    /**
     * This formatter is shared by all detectors, which is why tryParseDate locks on it.
     */
    private static DateFormatter dateFormatter = new DateFormatter();
    private boolean booleanType = false;
    private boolean currencyType = false;
    private boolean dateType = false;
    private boolean doubleType = false;
    private boolean integerType = false;
    /**
     * Stays true until the first non-empty value is examined, so a detector that has only seen
     * empty values reports "unknown".
     */
    private boolean unknownType = true;
    private String originalValue;
    private char negativeSign = '-';
    private char[] dateSeparators = new char[]{'/', '-', ':', ' '};
    private String formatString = "";
    /**
     * This is taken from the default locale's DecimalFormat symbols, so which character counts as
     * the decimal point (for example '.' or ',') depends on the JVM locale.
     */
    private char decimalSeparator;
    private String[] formats = new String[0];

    public DataTypeDetector(String originalValue) {
        this(originalValue, true, true, true, true, true);
    }

    public DataTypeDetector(String originalValue, boolean booleanType, boolean currencyType, boolean dateType, boolean doubleType, boolean integerType) {
        this.originalValue = originalValue;
        this.booleanType = booleanType;
        this.currencyType = currencyType;
        this.dateType = dateType;
        this.doubleType = doubleType;
        this.integerType = integerType;
        DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance();
        this.decimalSeparator = format.getDecimalFormatSymbols().getDecimalSeparator();
    }

    public void setFormatString(String formatString) {
        // A null or empty format string is stored as "".
        if (StringUtils.isEmpty(formatString)) {
            this.formatString = "";
        } else {
            this.formatString = formatString;
        }

    }

    /**
     * When this array is non-empty, tryParseDate tries only these formats and skips the separator
     * heuristic. A null array fails when dates are tried.
     */
    public void setFormats(String[] formats) {
        this.formats = formats;
    }

    public String detectWithFormat(String value, String formatString) {
        this.setFormatString(formatString);
        return this.detectType(value);
    }

    /**
     * Returns the type name after narrowing the flags with this value; a null or empty value
     * leaves every flag unchanged.
     */
    public String detectType(String value) {
        if (!StringUtils.isEmpty(value)) {
            this.unknownType = false;
            boolean currencySymbolSeen = false;
            boolean decimalSeparatorSeen = false;
            int index;
            char ch;
            // The scan is skipped entirely when only the date type is still a candidate.
            if (this.integerType || this.doubleType || this.booleanType || this.currencyType) {
                for (index = 0; index < value.length(); ++index) {
                    ch = value.charAt(index);
                    // Letters of either case end the scan at the first one and rule out all
                    // numeric types. Boolean survives only if that first letter is t/T/f/F and the
                    // whole value is one character or equals "true"/"false" ignoring case.
                    if (ch < 'A' || ch > 'Z') {
                        if (ch < 'a' || ch > 'z') {
                            // Any non-letter, including a digit, rules out boolean, because a
                            // boolean value here must be all letters.
                            this.booleanType = false;
                            if (this.currencyType || this.integerType || this.doubleType) {
                                // Digits change nothing; only the other characters below narrow
                                // the candidates.
                                if (ch < '0' || ch > '9') {
                                    // One decimal separator rules out integer; a second one also
                                    // rules out double and currency. For example, "1.2.3" ends as
                                    // a string.
                                    if (ch == this.decimalSeparator) {
                                        this.integerType = false;
                                        if (decimalSeparatorSeen) {
                                            this.currencyType = false;
                                            this.doubleType = false;
                                        } else {
                                            decimalSeparatorSeen = true;
                                        }
                                    } else if (Character.getType(ch) == 26) {
                                        // 26 is Character.CURRENCY_SYMBOL
                                        this.integerType = false;
                                        this.doubleType = false;
                                        if (currencySymbolSeen) {
                                            this.currencyType = false;
                                        } else {
                                            currencySymbolSeen = true;
                                        }
                                    } else if (ch != this.negativeSign || index > 0) {
                                        this.integerType = false;
                                        this.doubleType = false;
                                        this.currencyType = false;
                                    }
                                }

                                // Once the scan passes index 11 (13 or more characters), integer
                                // is dropped.
                                if (index > 11) {
                                    this.integerType = false;
                                } else if (index > 21) {
                                    this.doubleType = false;
                                }
                            }
                        } else {
                            this.integerType = false;
                            this.doubleType = false;
                            this.currencyType = false;
                            if (this.booleanType) {
                                if (ch != 't' && ch != 'T' && ch != 'f' && ch != 'F') {
                                    this.booleanType = false;
                                } else if (value.length() > 1 && !value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                                    this.booleanType = false;
                                }
                            }
                            break;
                        }
                    } else {
                        this.integerType = false;
                        this.doubleType = false;
                        this.currencyType = false;
                        if (this.booleanType) {
                            if (ch != 't' && ch != 'T' && ch != 'f' && ch != 'F') {
                                this.booleanType = false;
                            } else if (value.length() > 1 && !value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                                this.booleanType = false;
                            }
                        }
                        break;
                    }
                }
            }

            // only values of at least the critical length are parsed to rule out overflow
            if (this.integerType) {
                // Shorter values cannot overflow int, so they keep the integer type without
                // parsing.
                int expectedLength = value.charAt(0) == this.negativeSign ? 11 : 10;
                if (value.length() >= expectedLength) {
                    try {
                        Integer.parseInt(value);
                        this.integerType = true;
                    } catch (Exception e) {
                        this.integerType = false;
                    }
                }
            } else if (this.doubleType) {
                // Values below 20 characters (21 with a leading sign) keep the double type without
                // being parsed.
                int expectedLength = value.charAt(0) == this.negativeSign ? 21 : 20;
                if (value.length() >= expectedLength) {
                    try {
                        Double.parseDouble(value);
                        this.doubleType = true;
                    } catch (Exception e) {
                        this.doubleType = false;
                    }
                }
            } else if (!this.booleanType && !this.currencyType) {
                if (this.dateType) {
                    this.dateType = this.tryParseDate(value, this.formats);
                }
            } else {
                // A surviving boolean or currency type excludes datetime.
                this.dateType = false;
            }
        }

        return this.getTypeName();
    }

    /**
     * Returns true on the first successful parse. With explicit formats each one is tried in order
     * and failures are ignored. Without them the value must contain '/', '-', ':' or a space after
     * its first character before a free-form parse is tried.
     */
    private boolean tryParseDate(String value, String[] dateFormats) {
        synchronized(dateFormatter) {
            if (dateFormats.length > 0) {
                String[] formatList = dateFormats;
                int count = dateFormats.length;

                for(int i = 0; i < count; ++i) {
                    String format = formatList[i];

                    try {
                        dateFormatter.parse(value, format);
                        return true;
                    } catch (Exception e) {
                    }
                }
            } else {
                try {
                    boolean hasSeparator = false;

                    for(int i = 0; !hasSeparator && i < this.dateSeparators.length; ++i) {
                        // The test is > 0 rather than >= 0, so a separator in the first position
                        // does not count; "-5" is not treated as a date candidate this way.
                        if (value.indexOf(this.dateSeparators[i]) > 0) {
                            hasSeparator = true;
                        }
                    }

                    if (hasSeparator) {
                        dateFormatter.parse(value);
                        return true;
                    }
                } catch (CacheException e) {
                    return false;
                }
            }

            return false;
        }
    }

    /**
     * The checks run in a fixed priority order: unknown, integer, double, currency, boolean,
     * datetime, then string. The first flag still set wins, so "12" with all candidates open is
     * reported as "integer".
     */
    public String getTypeName() {
        if (this.unknownType) {
            return "unknown";
        } else if (this.integerType) {
            return "integer";
        } else if (this.doubleType) {
            return "double";
        } else if (this.currencyType) {
            return "currency";
        } else if (this.booleanType) {
            return "boolean";
        } else {
            return this.dateType ? "datetime" : "string";
        }
    }

    /**
     * Clears every flag, then sets the one matching the name, ignoring case. "string" leaves all
     * flags clear, and any unrecognised name makes the detector report "unknown"; a null name
     * throws on toLowerCase.
     */
    public void setType(String typeName) {
        this.unknownType = false;
        this.currencyType = false;
        this.integerType = false;
        this.doubleType = false;
        this.dateType = false;
        this.booleanType = false;
        String lowerName = typeName.toLowerCase();
        if (lowerName.equals("string")) {
            ;
        } else if (lowerName.equals("integer")) {
            this.integerType = true;
        } else if (lowerName.equals("double")) {
            this.doubleType = true;
        } else if (lowerName.equals("datetime")) {
            this.dateType = true;
        } else if (lowerName.equals("boolean")) {
            this.booleanType = true;
        } else if (lowerName.equals("currency")) {
            this.currencyType = true;
        } else {
            this.unknownType = true;
        }

    }

    /**
     * Linear search that returns true when ch occurs anywhere in chars.
     */
    public boolean containsChar(char ch, char[] chars) {
        for(int i = 0; i < chars.length; ++i) {
            if (chars[i] == ch) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        // Equality depends only on the original value; the argument is cast directly, so it must
        // be a non-null DataTypeDetector.
        DataTypeDetector detector = (DataTypeDetector)other;
        return detector.getOriginalValue().equals(this.originalValue);
    }

    public String getOriginalValue() {
        return this.originalValue;
    }
}
