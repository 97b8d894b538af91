/*
 * Holds one shared constant naming the United States locale.
 */
package app.locale;

import java.util.Locale;

/**
 * Being abstract, this class cannot be instantiated directly.
 */
public abstract class Locales {

  public static final Locale usLocale = Locale.US;
}
