package cl.common.exception;

/**
 * Checked base of every LMS exception. It carries a message, a description that subclasses set
 * from ExceptionKeys, and an error code made of a data, a failure and a locator part.
 */
public class CL_Exception extends Exception
{
	/** Separator of the error code parts; the code goes unescaped into an XML attribute. */
	private static final String CODE_SEPARATOR = "-";

	protected String description_d;
	protected String message_d;

	private String error_data_code_d;
	private String error_failure_code_d;
	private String error_locator_code_d;

	public CL_Exception(String msg)
	{
		super(msg);
		message_d = msg;
	}

	/** Returns message_d, so that setMessage and subclass assignments are what callers see. */
	public String getMessage()
	{
		return message_d;
	}

	public void setMessage(String msg)
	{
		message_d = msg;
	}

	public String getErrorDescription()
	{
		return description_d;
	}

	public void clearDescription()
	{
		description_d = null;
	}

	public void setErrorDataCode(String code)
	{
		error_data_code_d = code;
	}

	public void setErrorFailureCode(String code)
	{
		error_failure_code_d = code;
	}

	public void setErrorLocatorCode(String code)
	{
		error_locator_code_d = code;
	}

	/**
	 * Returns data-failure-locator (an unset part stays empty, e.g. "D01-F42-"), or null when no
	 * part is set. setErrorCode reads the same form back.
	 */
	public String getErrorCode()
	{
		if (error_data_code_d == null && error_failure_code_d == null && error_locator_code_d == null)
			return null;
		return part(error_data_code_d) + CODE_SEPARATOR + part(error_failure_code_d) + CODE_SEPARATOR
			+ part(error_locator_code_d);
	}

	/** Sets the parts from a code in the form getErrorCode returns. */
	public void setErrorCode(String code)
	{
		String[] parts = code.split(CODE_SEPARATOR, -1);
		error_data_code_d = parts.length > 0 && parts[0].length() > 0 ? parts[0] : null;
		error_failure_code_d = parts.length > 1 && parts[1].length() > 0 ? parts[1] : null;
		error_locator_code_d = parts.length > 2 && parts[2].length() > 0 ? parts[2] : null;
	}

	public void copyErrorCodes(CL_Exception source)
	{
		error_data_code_d = source.error_data_code_d;
		error_failure_code_d = source.error_failure_code_d;
		error_locator_code_d = source.error_locator_code_d;
	}

	private static String part(String code)
	{
		return code == null ? "" : code;
	}

}
