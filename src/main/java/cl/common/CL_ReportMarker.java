package cl.common;

/**
 * CL_ReportMarker
 *
 * A label marking a point in a class history; reports can be limited to the events since it.
 */

public class CL_ReportMarker
{
	private String label_d;

	public CL_ReportMarker(String label)
	{
		label_d = label;
	}

	public String getLabel()
	{
		return label_d;
	}

	public String toString()
	{
		return "CL_ReportMarker(" + label_d + ")";
	}
}
