package cl.common;

import java.util.Iterator;
import java.util.List;

/**
 * CL_CurriculumFlags
 *
 * The switches of one curriculum in a class or for a student, kept in public fields:
 * activationStatus "ACTIVE" or "INACTIVE", disableProgressBar (DISABLE_PROGRESS_PANEL or
 * SHOW_PROGRESS_PANEL) and, for students only, showUnitIntro. A new object is active with the
 * progress panel shown.
 */

public class CL_CurriculumFlags
{
	public static final Boolean DISABLE_PROGRESS_PANEL = Boolean.TRUE;
	public static final Boolean SHOW_PROGRESS_PANEL = Boolean.FALSE;

	public String activationStatus = "ACTIVE";
	public Boolean disableProgressBar = SHOW_PROGRESS_PANEL;
	public Boolean showUnitIntro;

	private CL_Curriculum curriculum_d;

	public CL_CurriculumFlags(CL_Curriculum curriculum)
	{
		curriculum_d = curriculum;
	}

	public CL_Curriculum getCurriculum()
	{
		return curriculum_d;
	}

	/** the first flags in the list whose curriculum equals the given one (by id), or null */
	public static CL_CurriculumFlags findFlagsForCurriculum(CL_Curriculum curriculum, List flags_list)
	{
		if (flags_list == null)
			return null;
		for (Iterator it = flags_list.iterator(); it.hasNext(); )
		{
			CL_CurriculumFlags flags = (CL_CurriculumFlags) it.next();
			if (curriculum.equals(flags.curriculum_d))
				return flags;
		}
		return null;
	}
}
