package app.fido.client;

public abstract class StringBuilderFactory {

	/**
	 * Returns a new builder already holding str; a null str appends "null".
	 */
	public static StringBuilder newStringBuilder(String str) {
		return new StringBuilder().append(str);
	}

}
