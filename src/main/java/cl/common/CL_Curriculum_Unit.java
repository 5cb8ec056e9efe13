package cl.common;

/**
 * CL_Curriculum_Unit
 *
 * The link between a curriculum and one of its units, holding the unit's introduction and
 * summary texts for that curriculum.
 */

public
class CL_Curriculum_Unit
{
	CL_Unit unit_d;
	private String introduction_text_d;
	private String summary_text_d;

	CL_Curriculum_Unit( CL_Unit unit )
	{
		unit_d = unit;
	}

	public String getIntroductionText() { return introduction_text_d; }
	public void setIntroductionText( String text ) { introduction_text_d = text; }
	public String getSummaryText() { return summary_text_d; }
	public void setSummaryText( String text ) { summary_text_d = text; }
}
