package weldefen.android.utils;

import java.util.Currency;
import java.util.Locale;

public class CurrcyUtils {

	/**
	 * The symbol of the locale's currency as that locale writes it, e.g. ¥ for Locale.CHINA.
	 */
	public static String getSymbol(Locale locale) {
		return Currency.getInstance(locale).getSymbol(locale);
	}
}
