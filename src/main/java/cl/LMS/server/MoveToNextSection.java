/*
 * Pairs a problem status string with an activity status string, both filled by the constructor.
 */
package cl.LMS.server;

public class MoveToNextSection
{
    public String     problem_status_d;
    public String     activity_status_d;
    
    public MoveToNextSection(String problem_status, String activity_status)
    {
        problem_status_d = problem_status;
        activity_status_d = activity_status;
    }
}
