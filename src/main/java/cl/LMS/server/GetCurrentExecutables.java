/*
 * Returns the executables for the section a student is currently in, for a given platform, and
 * records the request as a login entry in the student's protocol. startElement collects the
 * school, student and curriculum ids and the platform, and handleMessage checks them before
 * building the student's current state in one transaction. The current section comes from the
 * student's status for this curriculum and is used to load the executables for the platform.
 */
package cl.LMS.server;

import cl.LMS.exception.LMS_DataWriteError;
import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.exception.LMS_NoDataAvailable;
import cl.LMS.responses.GetCurrentExecutables_R;
import cl.LMS.responses.LMS_Response;
import cl.common.CL_Problem;
import cl.common.CL_Section;
import cl.common.CL_Student;
import cl.common.CL_StudentStatus;
import cl.common.CL_Unit;
import cl.common.PlatformType;
import cl.common.exception.ExceptionKeys;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class GetCurrentExecutables extends LMS_MessageHandler
{
  /**
   * Set from an LMS:Platform element; handleMessage rejects the request while it is still null.
   */
  private PlatformType platform_d = null;

  protected String toDebugString()
  {
    StringBuffer message = new StringBuffer(toDebugString_SchoolStuCur(false));
    message.append(", platform=" + platform_d);
    return message.toString();
  }

  protected LMS_Response handleMessage()
  {
    LMS_InvalidParam ivp = checkSchoolStudentCurriculum();
    if (ivp != null)
    {
      return new GetCurrentExecutables_R(this.message_type_d, null, ivp);
    }
    if (this.platform_d == null)
    {
      ivp = new LMS_InvalidParam("Platform");

      return new GetCurrentExecutables_R(this.message_type_d, null, ivp);
    }
    List exes = null;
    ILMS_Transaction transaction = this.transaction_handler_d.getReadTransaction();
    try
    {
      transaction.startTransaction();
      CL_Student student = buildCurrentStudentState(transaction);
      CL_StudentStatus status = student.getStudentStatus(this.curriculum_d);

      // The login entry is written before the executables are loaded. With no status for this
      // curriculum, exes stays null and the reply is no data available.
      if (status != null) {
        annotate_login(transaction, student, status);
        CL_Section section = status.getCurrentSection();
        exes = this.curriculum_manager_d.loadSectionExecutables(transaction, section, this.platform_d);
      }
    }
    catch (LMS_Exception e)
    {
      transaction.abortTransaction();
      transaction = null;
      return new GetCurrentExecutables_R(this.message_type_d, null, e);
    }
    // A missing or empty result still commits, so the login entry written above is kept, but the
    // reply reports that no executables are available.
    if ((exes == null) || (exes.size() == 0))
    {
      transaction.commitTransaction();

      transaction_handler_d.releaseTransaction(transaction);
      return new GetCurrentExecutables_R(this.message_type_d, null, new LMS_NoDataAvailable(ExceptionKeys.getString("Exception.NoExecutables.message")));
    }

    transaction.commitTransaction();

    transaction_handler_d.releaseTransaction(transaction);
    return new GetCurrentExecutables_R(this.message_type_d, exes, null);
  }

  /**
   * The message describes the student's position, for example "Unit U1  Section S2  Problem P3",
   * with "???" standing in for a missing section or problem. When there is no current unit, it
   * states that position info could not be retrieved.
   */
  private void annotate_login(ILMS_Transaction transaction, CL_Student student, CL_StudentStatus status)
    throws LMS_DataWriteError
  {
    StringBuffer logMessage = new StringBuffer();
    CL_Unit unit = status.getCurrentUnit();
    if (unit != null) {
      logMessage.append("Unit ");
      logMessage.append(unit.getId());

      CL_Section section = status.getCurrentSection();
      if (section != null) {
        logMessage.append("  Section ");
        logMessage.append(section.getId());
        CL_Problem problem = status.getCurrentProblem();
        if (problem != null) {
          logMessage.append("  Problem ");
          logMessage.append(problem.getId());
        } else {
          logMessage.append("  Problem ???");
        }
      } else {
        logMessage.append("  Section ???");
      }
    }
    else {
      logMessage.append("Unable to retrieve student position info");
    }

    // The timestamp is the current time with a two-digit month, day and year followed by 24-hour
    // hours and minutes.
    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yy HH:mm");
    Date date = new Date();
    String dateStr = formatter.format(date);

    // Saved under the label "Login" for the curriculum the status belongs to; a write failure
    // aborts the whole request through the caller's catch.
    this.roster_manager_d.saveStudentProtocol(transaction, student, status.getCurriculum(), "Login", logMessage.toString(), dateStr);
  }

  public void startElement(String uri, String localName, String qName, Attributes atts)
    throws SAXException
  {
    this.contents_d.reset();

    if (startSchoolStudentCurriculum(uri, localName, qName, atts)) {
      return;
    }
    // Elements other than the school, student, curriculum and platform are ignored without
    // logging.
    if (qName.equals("LMS:Platform")) {
      this.platform_d = PlatformType.create(atts.getValue("id"));
    }
    else
      return;
  }
}
