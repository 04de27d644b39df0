package com.synoria.capture.assist;

/**
 * This class contains constants and a method for determining if a given input type is a password.
 */
public final class InputTypes {
    public static final InputTypes INSTANCE;
    /**
     * Bits 0–3 hold the class and bits 4–11 the variation. Flag bits above bit 11 fall outside
     * both masks and are ignored.
     */
    private static final int CLASS_MASK = 15;
    private static final int CLASS_NUMBER = 2;
    private static final int CLASS_TEXT = 1;
    private static final int NUMBER_PASSWORD = 16;
    private static final int TEXT_PASSWORD = 128;
    private static final int TEXT_VISIBLE_PASSWORD = 144;
    private static final int TEXT_WEB_PASSWORD = 224;
    private static final int VARIATION_MASK = 4080;

    static {
        InputTypes instance = new InputTypes();
        INSTANCE = instance;
    }

    private InputTypes() {
    }

    /**
     * Determines if the given input type is a password.
     *
     * @param inputType The input type to check.
     * @return True if the input type is a password, false otherwise.
     */
    public final boolean isPassword(int inputType) {
        int inputClass = inputType & CLASS_MASK;
        int inputVariation = inputType & VARIATION_MASK;
        // Android InputType values are used. Example: 129 (class 1, variation 128), 145 and 225
        // are passwords, and so is 18 (class 2, variation 16). However, 17 (class 1, variation 16)
        // is not.
        return ((inputClass == CLASS_TEXT &&
                (inputVariation == TEXT_PASSWORD
                        || inputVariation == TEXT_VISIBLE_PASSWORD
                        || inputVariation == TEXT_WEB_PASSWORD)) || (inputClass == CLASS_NUMBER && inputVariation == NUMBER_PASSWORD));
    }
}
