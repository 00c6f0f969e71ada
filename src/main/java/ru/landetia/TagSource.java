package ru.landetia;

/**
 * Уточняет источник получения значений для тэга
 */
public enum TagSource {
    /**
     * These are plain labels with no byte codes attached, unlike the other protocol enums here.
     */
    Icc,
    Terminal,
    Issuer,
    Unknown
}
