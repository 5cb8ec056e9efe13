/*
 * Checks how CL_CurriculumLicense decides expiry and the last-day warning from its end date, and
 * how CL_School combines the licenses it holds to decide whether a curriculum may be used.
 * Licenses are built relative to today with endingIn, so the expected results hold on any day the
 * tests run.
 */
package cl.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;

/**
 * CL_CurriculumLicenseTest
 *
 * License expiry and warning, and which curricula a school may use.
 */
public class CL_CurriculumLicenseTest
{
	/**
	 * Upper-case ids; the school test looks ALG1 up in lower case to show that the match ignores
	 * case.
	 */
	private static final CL_Curriculum ALGEBRA = CL_Curriculum.create("ALG1");
	private static final CL_Curriculum GEOMETRY = CL_Curriculum.create("GEO");

	/** a license ending the given number of days from today */
	private static CL_CurriculumLicense endingIn(CL_Curriculum cur, int days)
	{
		// Both dates are formatted with LIC_DATE_F, so the end date lies whole days from today
		// whatever the time of day.
		Calendar c = Calendar.getInstance();
		String start = CL_Constants.LIC_DATE_F.format(c.getTime());
		c.add(Calendar.DAY_OF_MONTH, days);
		return CL_CurriculumLicense.createLicense(cur, "site", "25", start,
			CL_Constants.LIC_DATE_F.format(c.getTime()));
	}

	@Test
	public void expiredWarnedAndCurrentLicenses()
	{
		// A license that ended yesterday is expired and no longer warned about. One ending today
		// is still valid but warned about. One ending in 90 days is neither, so the warning window
		// is shorter than 90 days.
		CL_CurriculumLicense expired = endingIn(ALGEBRA, -1);
		assertTrue(expired.isExpired());
		assertFalse(expired.giveLicenseWarning());

		CL_CurriculumLicense lastDay = endingIn(ALGEBRA, 0);
		assertFalse(lastDay.isExpired());
		assertTrue(lastDay.giveLicenseWarning());

		CL_CurriculumLicense current = endingIn(ALGEBRA, 90);
		assertFalse(current.isExpired());
		assertFalse(current.giveLicenseWarning());

		// neither an unreadable nor a missing end date makes the license unlimited
		assertTrue(CL_CurriculumLicense.createLicense(ALGEBRA, null, null, "01/01/2000", "garbage").isExpired());
		assertTrue(CL_CurriculumLicense.createLicense(ALGEBRA, null, null, null, null).isExpired());
	}

	@Test
	public void schoolMayUseOnlyCurriculaWithAnUnexpiredLicense()
	{
		// A school with no licenses at all reports no curriculum as expired, unlike a school that
		// holds licenses but none for the curriculum asked about.
		assertFalse(CL_School.create("S").isExpiredCurriculum(ALGEBRA));

		CL_School.State state = new CL_School.State();
		// An expired and a current license for the same curriculum: one unexpired license is
		// enough.
		state.addSchoolCurriculum(endingIn(ALGEBRA, -1));
		state.addSchoolCurriculum(endingIn(ALGEBRA, 90));
		state.addSchoolCurriculum(endingIn(GEOMETRY, -1));
		CL_School school = CL_School.create("S", state);

		assertFalse(school.isExpiredCurriculum(CL_Curriculum.create("alg1")));
		assertTrue(school.isExpiredCurriculum(GEOMETRY));
		assertTrue(school.isExpiredCurriculum(CL_Curriculum.create("UNLICENSED")));
	}

	/** a custom curriculum with a current license of its own is still expired with the units it copies */
	@Test
	public void customCurriculumNeedsLicensedUnits()
	{
		CL_Curriculum.State units = new CL_Curriculum.State();
		units.addUnit(CL_Unit.create("geo-1", "Shapes"));
		// The same State is reused, first for the licensed curriculum and then, marked custom, for
		// a copy with the same units.
		CL_Curriculum geometry = CL_Curriculum.create("GEO", units);
		units.setCurriculumType(CL_Curriculum.CURRICULUM_CUSTOM);
		CL_Curriculum copy = CL_Curriculum.create("my-shapes", units);

		CL_School.State state = new CL_School.State();
		state.addSchoolCurriculum(CL_CurriculumLicense.createCustomLicense(copy));
		state.addSchoolCurriculum(endingIn(geometry, -1));
		// The copy's own license is current, yet with the only geometry license expired the copy
		// counts as expired.
		assertTrue(CL_School.create("S", state).isExpiredCurriculum(copy));

		// Adding a current geometry license makes the copied units, and so the copy, usable.
		state.addSchoolCurriculum(endingIn(geometry, 90));
		assertFalse(CL_School.create("S", state).isExpiredCurriculum(copy));
	}
}
