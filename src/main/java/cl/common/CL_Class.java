package cl.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * CL_Class
 *
 * A class of a school: period, course description, students, instructors, report markers and
 * the flags of each of its curricula. In a State the lists are changes: students, instructors
 * and report markers to add, students and instructors to remove, and curriculum flags that add
 * to or replace those of the same curriculum. Equality is by id.
 */

public class CL_Class implements CL_ClassEntity
{
	/** The changes to a class; null means unset. */
	public static class State
	{
		CL_School school_d;
		String class_period_d;
		String course_description_d;
		List students_to_add_d;
		List students_to_remove_d;
		List instructors_to_add_d;
		List instructors_to_remove_d;
		List markers_to_add_d;
		List curriculum_flags_d;

		public State()
		{
		}

		public void setSchool(CL_School school)		{ school_d = school; }
		public void setClassPeriod(String period)	{ class_period_d = period; }
		public void setCourseDescription(String desc)	{ course_description_d = desc; }
		/** the CL_Instructors to add */
		public void setInstructorList(List instructors)	{ instructors_to_add_d = new ArrayList(instructors); }

		public CL_School getSchool()			{ return school_d; }
		public String getClassPeriod()			{ return class_period_d; }
		public String getCourseDescription()		{ return course_description_d; }
		/** CL_Instructors to add, or null */
		public List getInstructorList()			{ return instructors_to_add_d; }
		/** CL_Instructors to remove, or null */
		public List getRemovedInstructors()		{ return instructors_to_remove_d; }
		/** CL_CurriculumFlags, one per curriculum, or null */
		public List getCurriculumList()			{ return curriculum_flags_d; }

		public void addStudent(CL_Student student)
		{
			students_to_add_d = add(students_to_add_d, student);
		}

		public void addStudents(List students)
		{
			for (Iterator it = students.iterator(); it.hasNext(); )
				addStudent((CL_Student) it.next());
		}

		public void removeStudents(List students)
		{
			for (Iterator it = students.iterator(); it.hasNext(); )
				students_to_remove_d = add(students_to_remove_d, it.next());
		}

		public void addInstructor(CL_Instructor instructor)
		{
			instructors_to_add_d = add(instructors_to_add_d, instructor);
		}

		public void removeInstructors(List instructors)
		{
			for (Iterator it = instructors.iterator(); it.hasNext(); )
				instructors_to_remove_d = add(instructors_to_remove_d, it.next());
		}

		public void addReportMarker(CL_ReportMarker marker)
		{
			markers_to_add_d = add(markers_to_add_d, marker);
		}

		/** adds the flags, replacing flags of the same curriculum */
		public void addCurriculumFlags(CL_CurriculumFlags flags)
		{
			curriculum_flags_d = putFlags(curriculum_flags_d, flags);
		}

		private static List add(List list, Object o)
		{
			if (list == null)
				list = new ArrayList();
			list.add(o);
			return list;
		}

		public String toString()
		{
			return "CL_Class.State(school=" + (school_d == null ? null : school_d.getId())
				+ ", period=" + class_period_d + ", description=" + course_description_d
				+ ", curricula=" + curriculum_flags_d + ", instructors+=" + instructors_to_add_d
				+ ", instructors-=" + instructors_to_remove_d + ")";
		}
	}

	private String id_d;
	private CL_School school_d;
	private String class_period_d;
	private String course_description_d;
	private List students_d = new ArrayList();
	private List instructors_d = new ArrayList();
	private List markers_d = new ArrayList();
	private List curriculum_flags_d = new ArrayList();

	private CL_Class(String id)
	{
		id_d = id;
	}

	public static CL_Class create(String id, State state)
	{
		CL_Class clazz = new CL_Class(id);
		if (state != null)
			clazz.mergeUpdates(state);
		return clazz;
	}

	/**
	 * Applies the changes: set fields replace; students added replace one with the same id;
	 * instructors are added once; then the removals.
	 */
	public void mergeUpdates(State s)
	{
		if (s.school_d != null) school_d = s.school_d;
		if (s.class_period_d != null) class_period_d = s.class_period_d;
		if (s.course_description_d != null) course_description_d = s.course_description_d;
		if (s.students_to_add_d != null)
		{
			for (Iterator it = s.students_to_add_d.iterator(); it.hasNext(); )
			{
				Object student = it.next();
				int index = students_d.indexOf(student);
				if (index >= 0)
					students_d.set(index, student);
				else
					students_d.add(student);
			}
		}
		if (s.instructors_to_add_d != null)
		{
			for (Iterator it = s.instructors_to_add_d.iterator(); it.hasNext(); )
			{
				Object instructor = it.next();
				if (!instructors_d.contains(instructor))
					instructors_d.add(instructor);
			}
		}
		if (s.markers_to_add_d != null) markers_d.addAll(s.markers_to_add_d);
		if (s.curriculum_flags_d != null)
		{
			for (Iterator it = s.curriculum_flags_d.iterator(); it.hasNext(); )
				curriculum_flags_d = putFlags(curriculum_flags_d, (CL_CurriculumFlags) it.next());
		}
		if (s.students_to_remove_d != null) students_d.removeAll(s.students_to_remove_d);
		if (s.instructors_to_remove_d != null) instructors_d.removeAll(s.instructors_to_remove_d);
	}

	/** adds flags to the list (made if null), replacing those of the same curriculum */
	private static List putFlags(List list, CL_CurriculumFlags flags)
	{
		if (list == null)
			list = new ArrayList();
		CL_CurriculumFlags old = CL_CurriculumFlags.findFlagsForCurriculum(flags.getCurriculum(), list);
		if (old != null)
			list.set(list.indexOf(old), flags);
		else
			list.add(flags);
		return list;
	}

	public Object getId()				{ return id_d; }
	public CL_School getSchool()			{ return school_d; }
	public String getClassPeriod()			{ return class_period_d; }
	public String getCourseDescription()		{ return course_description_d; }
	/** the live List of CL_Student */
	public List getStudentList()			{ return students_d; }
	/** List of CL_Instructor */
	public List getInstructorList()			{ return instructors_d; }
	/** List of CL_ReportMarker */
	public List getReportMarkers()			{ return markers_d; }
	/** List of CL_CurriculumFlags */
	public List getCurriculumList()			{ return curriculum_flags_d; }

	/** the first instructor, or null */
	public CL_Instructor getInstructor()
	{
		return instructors_d.isEmpty() ? null : (CL_Instructor) instructors_d.get(0);
	}

	/** the course description followed by the period, for messages */
	public String getClassName()
	{
		String name = (course_description_d == null) ? "" : course_description_d;
		if (class_period_d != null)
			name = name + " (" + class_period_d + ")";
		return name.trim();
	}

	public boolean equals(Object o)
	{
		return (o instanceof CL_Class) && Objects.equals(id_d, ((CL_Class) o).id_d);
	}

	public int hashCode()
	{
		return Objects.hashCode(id_d);
	}
}
