/*
 * Serves curriculum content from XML documents parsed once at startup and from custom curriculum
 * records. The constructor parses every listed document, and index stores each element that has an
 * id under its tag and lower-cased id, so that later lookups go through find instead of walking
 * the trees. The loaders turn elements into CL_* state objects and follow references recursively:
 * a curriculum to its units, a unit to its sections, a section to its problem set, skills and
 * executables, and a problem set to its problems and nested sets. An unknown id surfaces as
 * LMS_BadCurriculum.
 */
package cl.LMS.server.filedata;

import cl.LMS.exception.LMS_BadCurriculum;
import cl.LMS.exception.LMS_NoDataAvailable;
import cl.LMS.exception.LMS_StartupException;
import cl.LMS.server.ICurriculumData;
import cl.LMS.server.ILMS_Transaction;
import cl.LMS.server.Ordered;
import cl.LMS.server.Random;
import cl.LMS.server.Remedial;
import cl.LMS.server.VersionInfo;
import cl.common.CL_Curriculum;
import cl.common.CL_Executable;
import cl.common.CL_Problem;
import cl.common.CL_ProblemSet;
import cl.common.CL_ProblemSkill;
import cl.common.CL_Section;
import cl.common.CL_SectionSkill;
import cl.common.CL_SectionSubskill;
import cl.common.CL_SelectionAlgorithm;
import cl.common.CL_Skill;
import cl.common.CL_Subskill;
import cl.common.CL_Tool;
import cl.common.CL_ToolSpec;
import cl.common.CL_Unit;
import cl.common.ExecutableType;
import cl.common.PlatformType;
import cl.common.ProblemType;
import cl.utilities.Logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * FileCurriculumData
 *
 * The curriculum manager of the file-based LMS. The standard curricula ship as classpath
 * resources next to this class: curricula/curricula.txt lists their ids, and each is the XML
 * file curricula/&lt;id&gt;.xml (its header comment describes the format); systempaths.txt and
 * version.properties hold the system paths and the server version info. Custom curricula are
 * the properties records the roster manager writes to FileTransactionHandler's
 * curricula/custom directory (name, type, unit.count, unit.0 ...), made of standard units.
 * <p>The parsed documents are read-only after construction; every load builds new objects from
 * them, so callers may change what they get. Ids are looked up ignoring case and the objects
 * carry the ids as written in the files.</p>
 */
public class FileCurriculumData implements ICurriculumData
{
	private static final String	STANDARD_LIST = 	"curricula/curricula.txt";

	/** Elements with an id, keyed by tag name + ":" + lower-cased id. */
	private Map					elements_d = 		new HashMap();
	/** Ids of the standard curricula, in the order of curricula.txt. */
	private List				standard_ids_d = 	new ArrayList();
	/**
	 * The whole of systempaths.txt as UTF-8 text, returned unchanged by loadSystemPaths.
	 */
	private String				system_paths_d;
	/**
	 * Keys take the forms shown at loadServerVersion; a plain key is the fallback for every
	 * directory and platform.
	 */
	private Properties			version_d = 		new Properties();

	public FileCurriculumData() throws LMS_StartupException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Fully built trees can be read by several request threads at once.
			factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			BufferedReader list = new BufferedReader(new InputStreamReader(resource(STANDARD_LIST), StandardCharsets.UTF_8));
			for (String id = list.readLine(); id != null; id = list.readLine())
			{
				// Blank or white-space-only lines are skipped and ids are trimmed, so " alg1 "
				// names curricula/alg1.xml.
				if (id.trim().length() == 0)
					continue;
				standard_ids_d.add(id.trim());
				InputStream in = resource("curricula/" + id.trim() + ".xml");
				// The whole document is indexed, not only its Curriculum element, so units,
				// sections, problems and the rest can be shared by id across documents.
				index(builder.parse(in).getDocumentElement());
				in.close();
			}
			list.close();
			system_paths_d = new String(resource("systempaths.txt").readAllBytes(), StandardCharsets.UTF_8);
			InputStream in = resource("version.properties");
			version_d.load(in);
			in.close();
		}
		catch (Exception e)
		{
			Logger.log(e);
			// Any failure, whether a missing resource, malformed XML or a read error, stops
			// startup with LMS_StartupException, so no half-built instance is returned.
			throw new LMS_StartupException("Cannot read the curriculum data: " + e);
		}
	}

	private static InputStream resource(String name) throws IOException
	{
		// Names resolve relative to this class's package, as Class.getResourceAsStream does, and a
		// missing one becomes an IOException instead of a null stream.
		InputStream in = FileCurriculumData.class.getResourceAsStream(name);
		if (in == null)
			throw new IOException("Missing resource " + name);
		return in;
	}

	private void index(Element e)
	{
		// Ids repeated anywhere across the documents map to the same key, and the element indexed
		// last replaces the earlier one.
		if (e.hasAttribute("id"))
			elements_d.put(e.getTagName() + ":" + e.getAttribute("id").toLowerCase(), e);
		// Recurses into every child element, so ids are found at any depth.
		for (Iterator i = children(e, null).iterator(); i.hasNext(); )
			index((Element)i.next());
	}

	/** The element of that tag and id, ignoring case; LMS_BadCurriculum when there is none. */
	private Element find(String tag, Object id) throws LMS_BadCurriculum
	{
		// Example: find("Unit", "U7") looks up "Unit:u7"; the tag part stays case-sensitive. A
		// null id throws the same LMS_BadCurriculum as an unknown one, and toString lets callers
		// pass getId() results directly.
		Element e = (id == null) ? null : (Element)elements_d.get(tag + ":" + id.toString().toLowerCase());
		if (e == null)
			throw new LMS_BadCurriculum("Unknown " + tag + " " + id);
		return e;
	}

	/** The child elements with that tag name (all child elements for null), in order. */
	private static List children(Element e, String tag)
	{
		List list = new ArrayList();
		// Text, comments and other non-element nodes are skipped; tags are matched against
		// getNodeName, the qualified name.
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && (tag == null || tag.equals(n.getNodeName())))
				list.add(n);
		}
		return list;
	}

	/** The attribute's value, or null when it is missing. */
	private static String attr(Element e, String name)
	{
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	/** The trimmed text of the first child element with that tag, or null. */
	private static String text(Element e, String tag)
	{
		List list = children(e, tag);
		return list.isEmpty() ? null : ((Element)list.get(0)).getTextContent().trim();
	}

	/** The ids listed, separated by white space, in an attribute. */
	private static String[] ids(Element e, String name)
	{
		String value = attr(e, name);
		// Example: refs=" p1   p2 " gives {"p1", "p2"}; a missing attribute gives an empty array.
		return (value == null) ? new String[0] : value.trim().split("\\s+");
	}

	private static Properties options(Element e)
	{
		Properties props = new Properties();
		for (Iterator i = children(e, "Option").iterator(); i.hasNext(); )
		{
			Element option = (Element)i.next();
			// A later Option with the same name overwrites an earlier one.
			props.setProperty(option.getAttribute("name"), option.getAttribute("value"));
		}
		return props;
	}

	public CL_Curriculum loadCurriculum(ILMS_Transaction trans, String curriculumID)
		throws LMS_BadCurriculum
	{
		CL_Curriculum.State state = new CL_Curriculum.State();
		String id;
		List unit_ids = new ArrayList();
		// Standard curricula are looked up first; a custom record is tried only when no standard
		// one has this id.
		Element e = (curriculumID == null) ? null : (Element)elements_d.get("Curriculum:" + curriculumID.toLowerCase());
		if (e != null)
		{
			id = e.getAttribute("id");
			state.setCurriculumName(attr(e, "name"));
			state.setCurriculumType(attr(e, "type"));
			for (Iterator i = children(e, "Unit").iterator(); i.hasNext(); )
				unit_ids.add(((Element)i.next()).getAttribute("id"));
		}
		else
		{
			// readCustom gives null when no record exists, which is reported the same way as an
			// unknown standard id.
			Properties props = (curriculumID == null) ? null : readCustom(trans, curriculumID);
			if (props == null)
				throw new LMS_BadCurriculum("Unknown Curriculum " + curriculumID);
			// A custom curriculum's id is returned lower-cased, while standard ids keep the case
			// written in their XML.
			id = curriculumID.toLowerCase();
			state.setCurriculumName(props.getProperty("name"));
			state.setCurriculumType(props.getProperty("type"));
			// A missing unit.count means no units; a non-numeric one throws NumberFormatException,
			// not LMS_BadCurriculum.
			int count = Integer.parseInt(props.getProperty("unit.count", "0"));
			for (int i = 0; i < count; i++)
				unit_ids.add(props.getProperty("unit." + i));
		}
		for (Iterator i = unit_ids.iterator(); i.hasNext(); )
		{
			// Custom records list standard unit ids, so each is resolved through the index, and
			// one unknown unit fails the whole load. Units carry only id and name here;
			// loadAllUnits fills in their sections.
			Element unit = find("Unit", i.next());
			state.addUnit(CL_Unit.create(unit.getAttribute("id"), attr(unit, "name")));
		}
		return CL_Curriculum.create(id, state);
	}

	private static Properties readCustom(ILMS_Transaction trans, String curriculumID) throws LMS_BadCurriculum
	{
		try
		{
			return FileTransactionHandler.read(trans, FileTransactionHandler.customCurriculumPath(curriculumID));
		}
		catch (IOException e)
		{
			Logger.log(e);
			throw new LMS_BadCurriculum("Cannot read curriculum " + curriculumID);
		}
	}

	public void deleteCustomCurriculum(ILMS_Transaction trans, CL_Curriculum curr)
	{
		try
		{
			// A delete failure is only logged; the caller is not told.
			FileTransactionHandler.delete(trans, FileTransactionHandler.customCurriculumPath(curr.getId().toString()));
		}
		catch (IOException e)
		{
			Logger.log(e);
		}
	}

	public void loadAllUnits(ILMS_Transaction trans, CL_Curriculum curriculum)
		throws LMS_BadCurriculum
	{
		CL_Curriculum.State state = new CL_Curriculum.State();
		// Builds a state of fully loaded units in the curriculum's order and merges it into the
		// curriculum passed, so the caller's object gains sections without being replaced.
		for (Iterator i = curriculum.getUnits().iterator(); i.hasNext(); )
			state.addUnit(loadUnit(trans, ((CL_Unit)i.next()).getId().toString()));
		curriculum.mergeUpdates(state);
	}

	/** The unit with its sections; each section carries its name, sequence number and frequency. */
	public CL_Unit loadUnit(ILMS_Transaction trans, String unitID)
		throws LMS_BadCurriculum
	{
		Element e = find("Unit", unitID);
		CL_Unit.State state = new CL_Unit.State();
		state.setUnitName(attr(e, "name"));
		List sections = children(e, "Section");
		for (int i = 0; i < sections.size(); i++)
		{
			Element section = (Element)sections.get(i);
			CL_Section.State s_state = new CL_Section.State();
			s_state.setSectionName(attr(section, "name"));
			// Sequence numbers are 0-based positions among the unit's Section children.
			s_state.setSequenceNumber(i);
			s_state.setCompletionCodeFreq(attr(section, "completion_code_freq"));
			state.addSection(CL_Section.create(section.getAttribute("id"), s_state));
		}
		return CL_Unit.create(e.getAttribute("id"), state);
	}

	public String loadUnitIntroduction(ILMS_Transaction trans,
		CL_Curriculum curriculum, CL_Unit unit) throws LMS_BadCurriculum
	{
		return text(find("Unit", unit.getId()), "Introduction");
	}

	public String loadUnitSummary(ILMS_Transaction trans,
		CL_Curriculum curriculum, CL_Unit unit) throws LMS_BadCurriculum
	{
		return text(find("Unit", unit.getId()), "Summary");
	}

	/** The section with its problem set, a new list of its problems and its section skills. */
	public CL_Section loadSection(ILMS_Transaction trans, String sectionID)
		throws LMS_BadCurriculum
	{
		Element e = find("Section", sectionID);
		CL_Section.State state = new CL_Section.State();
		state.setSectionName(attr(e, "name"));
		// Computes the same 0-based position as loadUnit, from the parent's Section children;
		// indexOf compares nodes by identity.
		state.setSequenceNumber(children((Element)e.getParentNode(), "Section").indexOf(e));
		state.setCompletionCodeFreq(attr(e, "completion_code_freq"));
		if (attr(e, "problem_set") != null)
		{
			CL_ProblemSet set = loadProblemSet(trans, attr(e, "problem_set"));
			state.setProblemSet(set);
			// The problem list is copied, so changing the section's list leaves the set's own list
			// alone.
			state.setAllProblems(new ArrayList(set.getProblemList()));
		}
		CL_Section section = CL_Section.create(e.getAttribute("id"), state);
		loadSectionSkills(trans, section);
		return section;
	}

	public CL_ProblemSet loadSectionProblemSet(ILMS_Transaction trans, CL_Section section)
		throws LMS_BadCurriculum
	{
		// A section without problem_set passes null on, and find throws LMS_BadCurriculum for it.
		return loadProblemSet(trans, attr(find("Section", section.getId()), "problem_set"));
	}

	/** The problem set with its algorithm, counts and members: one List per Member element. */
	public CL_ProblemSet loadProblemSet(ILMS_Transaction trans, String problemSetID)
		throws LMS_BadCurriculum
	{
		Element e = find("ProblemSet", problemSetID);
		String name = attr(e, "algorithm");
		CL_SelectionAlgorithm algorithm;
		// Names must match exactly, case included; any other name, or none, throws.
		if ("Ordered".equals(name))
			algorithm = new Ordered();
		else if ("Random".equals(name))
			algorithm = new Random();
		else if ("Remedial".equals(name))
			algorithm = new Remedial();
		else
			throw new LMS_BadCurriculum("Unknown selection algorithm " + name + " in problem set " + problemSetID);
		algorithm.setExecutionPoint(attr(e, "execution_point"));

		CL_ProblemSet.State state = new CL_ProblemSet.State();
		state.setSelectionAlgorithm(algorithm);
		// Both counts must be present and numeric, or parseInt throws NumberFormatException.
		state.setProblemCount(Integer.parseInt(e.getAttribute("problem_count")));
		state.setRepeatProblemCount(Integer.parseInt(e.getAttribute("repeat_problems")));
		List members = new ArrayList();
		for (Iterator i = children(e, "Member").iterator(); i.hasNext(); )
		{
			String[] refs = ids((Element)i.next(), "refs");
			List member = new ArrayList();
			for (int r = 0; r < refs.length; r++)
			{
				// A ref naming a Problem is loaded as a problem; any other ref is loaded as a
				// nested problem set, recursively, which throws if no ProblemSet has that id.
				// Example: refs="p1 set2" gives the member list [problem p1, problem set set2].
				if (elements_d.containsKey("Problem:" + refs[r].toLowerCase()))
					member.add(loadProblem(trans, refs[r]));
				else
					member.add(loadProblemSet(trans, refs[r]));
			}
			members.add(member);
		}
		state.setMembers(members);
		return CL_ProblemSet.create(e.getAttribute("id"), state);
	}

	public CL_Problem loadProblem(ILMS_Transaction trans, String problemID)
		throws LMS_BadCurriculum
	{
		Element e = find("Problem", problemID);
		CL_Problem.State state = new CL_Problem.State();
		state.setProblemName(attr(e, "name"));
		state.setProblemType(ProblemType.create(attr(e, "type")));
		state.setLispFunction(attr(e, "lisp_function"));
		state.setProblemDescription(text(e, "Description"));
		state.setProblemQuantityLabels(text(e, "QuantityLabels"));
		List skills = new ArrayList();
		for (Iterator i = children(e, "ProblemSkill").iterator(); i.hasNext(); )
		{
			Element skill = (Element)i.next();
			skills.add(CL_ProblemSkill.create(loadSubskill(skill.getAttribute("subskill")),
				Integer.parseInt(skill.getAttribute("count"))));
		}
		state.setProblemSkills(skills);
		// The members attribute lists equivalent problems, each loaded in full by recursion,
		// including its own members.
		String[] members = ids(e, "members");
		if (members.length > 0)
		{
			List set = new ArrayList();
			for (int i = 0; i < members.length; i++)
				set.add(loadProblem(trans, members[i]));
			state.setEquivalentProblemSet(set);
		}
		return CL_Problem.create(e.getAttribute("id"), state);
	}

	public CL_Problem loadProblem(ILMS_Transaction trans, CL_Problem problem)
		throws LMS_BadCurriculum
	{
		return loadProblem(trans, problem.getId().toString());
	}

	public String loadProblemSolution(ILMS_Transaction trans, CL_Problem problem)
		throws LMS_BadCurriculum
	{
		return text(find("Problem", problem.getId()), "Solution");
	}

	public String loadProblemInitialState(ILMS_Transaction trans,
		CL_Problem problem) throws LMS_BadCurriculum
	{
		return text(find("Problem", problem.getId()), "InitialState");
	}

	/** The CL_ToolSpecs of the section's problem set, or null when it has none. */
	public List loadSectionTools(ILMS_Transaction trans, CL_Section section)
		throws LMS_BadCurriculum
	{
		// Throws LMS_BadCurriculum when the section has no problem set, and also when a ToolSpec
		// names an unknown Tool.
		Element set = find("ProblemSet", attr(find("Section", section.getId()), "problem_set"));
		List tools = new ArrayList();
		for (Iterator i = children(set, "ToolSpec").iterator(); i.hasNext(); )
		{
			Element spec = (Element)i.next();
			Element tool = find("Tool", attr(spec, "tool"));
			CL_Tool.State tool_state = new CL_Tool.State();
			tool_state.setName(attr(tool, "name"));
			tool_state.setType(attr(tool, "type"));
			tool_state.setSubType(attr(tool, "subtype"));
			tool_state.setDefaultOptions(options(tool));
			CL_ToolSpec.State state = new CL_ToolSpec.State();
			state.setTool(CL_Tool.create(tool.getAttribute("id"), tool_state));
			// Each ToolSpec gets both the tool's default options and its own options for this
			// problem set.
			state.setProblemSetOptions(options(spec));
			tools.add(CL_ToolSpec.create(spec.getAttribute("id"), state));
		}
		// An empty list becomes null, unlike loadSectionExecutables, which returns an empty list.
		return tools.isEmpty() ? null : tools;
	}

	/** Sets the section's skills: a CL_SectionSkill per SectionSkill element. */
	public void loadSectionSkills(ILMS_Transaction trans, CL_Section section)
		throws LMS_BadCurriculum
	{
		List skills = new ArrayList();
		for (Iterator i = children(find("Section", section.getId()), "SectionSkill").iterator(); i.hasNext(); )
		{
			Element e = (Element)i.next();
			CL_SectionSkill.State state = new CL_SectionSkill.State();
			state.setSkill(loadSkill(trans, attr(e, "skill")));
			state.setInitialPKnown(attr(e, "initial_p_known"));
			state.setPLearn(attr(e, "p_learn"));
			state.setPGuess(attr(e, "p_guess"));
			state.setPSlip(attr(e, "p_slip"));
			state.setDisplayed(attr(e, "displayed"));
			state.setRemediated(attr(e, "remediated"));
			// The skill object is created before its subskills because each CL_SectionSubskill
			// refers back to it; the subskills are merged in afterwards.
			CL_SectionSkill skill = CL_SectionSkill.create(state);
			CL_SectionSkill.State subskills = new CL_SectionSkill.State();
			String[] ids = ids(e, "subskills");
			for (int s = 0; s < ids.length; s++)
				subskills.addSectionSubskill(CL_SectionSubskill.create(loadSubskill(ids[s]), skill));
			skill.mergeUpdates(subskills);
			skills.add(skill);
		}
		CL_Section.State state = new CL_Section.State();
		state.setSectionSkills(skills);
		section.mergeUpdates(state);
	}

	/** The section's executables for the platform (all platforms for null); never null. */
	public List loadSectionExecutables(ILMS_Transaction trans, CL_Section section, PlatformType os)
		throws LMS_BadCurriculum
	{
		List executables = new ArrayList();
		String[] ids = ids(find("Section", section.getId()), "executables");
		for (int i = 0; i < ids.length; i++)
		{
			Element e = find("Executable", ids[i]);
			PlatformType platform = PlatformType.create(attr(e, "platform"));
			// With os given, executables of other platforms are skipped; PlatformType values are
			// compared with !=, by identity.
			if (os != null && platform != os)
				continue;
			CL_Executable.State state = new CL_Executable.State();
			state.setPlatform(platform);
			state.setName(attr(e, "name"));
			state.setType(ExecutableType.create(attr(e, "type")));
			state.setEntryPoint(attr(e, "entry_point"));
			state.setCommand(attr(e, "command"));
			state.setSignature(attr(e, "signature"));
			executables.add(CL_Executable.create(e.getAttribute("id"), state));
		}
		return executables;
	}

	public CL_Skill loadSkill(ILMS_Transaction trans, String skillID) throws LMS_BadCurriculum
	{
		Element e = find("Skill", skillID);
		CL_Skill.State state = new CL_Skill.State();
		state.setSkillName(attr(e, "name"));
		for (Iterator i = children(e, "Subskill").iterator(); i.hasNext(); )
			state.addSubskill(loadSubskill(((Element)i.next()).getAttribute("id")));
		return CL_Skill.create(e.getAttribute("id"), state);
	}

	private CL_Subskill loadSubskill(String subskillID) throws LMS_BadCurriculum
	{
		Element e = find("Subskill", subskillID);
		CL_Subskill.State state = new CL_Subskill.State();
		state.setSubskillName(attr(e, "name"));
		return CL_Subskill.create(e.getAttribute("id"), state);
	}

	/** The standard curricula, then the custom ones; one that cannot be read is logged and left out. */
	public List getAllCurricula(ILMS_Transaction trans)
	{
		// Copied, so adding the custom ids leaves standard_ids_d unchanged.
		List ids = new ArrayList(standard_ids_d);
		List curricula = new ArrayList();
		try
		{
			// If the custom directory cannot be listed, the error is logged and only the standard
			// curricula are returned.
			ids.addAll(FileTransactionHandler.list(trans, FileTransactionHandler.CUSTOM_CURRICULA_DIR, ".properties"));
		}
		catch (IOException e)
		{
			Logger.log(e);
		}
		for (Iterator i = ids.iterator(); i.hasNext(); )
		{
			try
			{
				curricula.add(loadCurriculum(trans, (String)i.next()));
			}
			catch (LMS_BadCurriculum e)
			{
				// One unreadable curriculum is logged and skipped so the rest still load.
				Logger.log(e);
			}
		}
		return curricula;
	}

	public String loadSystemPaths()
	{
		return system_paths_d;
	}

	/**
	 * Each value is read from version.properties under "&lt;directory&gt;.&lt;platform&gt;.key",
	 * else under "key"; LMS_NoDataAvailable when no version is given.
	 */
	public VersionInfo loadServerVersion(ILMS_Transaction trans,
		String version, PlatformType platform_type)
		throws LMS_NoDataAvailable
	{
		VersionInfo info = new VersionInfo();
		info.versionString_d = versionValue(version, platform_type, "version");
		info.minimumVersion_d = versionValue(version, platform_type, "minimum");
		info.maximumVersion_d = versionValue(version, platform_type, "maximum");
		info.updateInfoURL_d = versionValue(version, platform_type, "info_url");
		info.updateZipURL_d = versionValue(version, platform_type, "zip_url");
		// Only a missing version string fails; the other values may stay null.
		if (info.versionString_d == null)
			throw new LMS_NoDataAvailable("No server version for " + version + " " + platform_type);
		return info;
	}

	private String versionValue(String directory, PlatformType platform_type, String key)
	{
		// Example: directory "v2" and a platform whose string form is "X" try "v2.X.version", then
		// "version". A null directory or platform becomes the text "null" in the key.
		return version_d.getProperty(directory + "." + platform_type + "." + key, version_d.getProperty(key));
	}
}
