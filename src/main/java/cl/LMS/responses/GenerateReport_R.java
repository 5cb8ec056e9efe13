package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;
import cl.common.CL_Problem;
import cl.utilities.StringUtils;

import java.util.Iterator;
import java.util.List;

public class GenerateReport_R extends LMS_Response
{	
		private CL_Problem problem_d = null;
		/**
	     * Report texts; each non-empty one is packed as an LMS:Report element.
	    */
	    private List report_list_d = null;
		private String report_type_d = null;
	    
	    
		/**
		 * The constructor uses the input parameters to create a
		 * GenerateReport response to an GenerateReport request.
		 */
		public GenerateReport_R(String request_id,
						     	String report_type,
						     	List report_list,
						     	LMS_Exception msg)
		{
			super(request_id, msg);
			report_type_d = report_type;
			report_list_d = report_list;
		}

		/**
		 * Packs the response content.
		 */
		protected void packResponseContents( StringBuffer xml)
		{						
			if(report_list_d == null)
				return;
			
			Iterator iter = report_list_d.iterator();
			String report = "";
			
			while(iter.hasNext())
			{
				report = (String)iter.next();
				if( (report != null) && (report.length() != 0) )
				{
					include_report_tag(xml, report_type_d, null, null, false);
					StringUtils.packCData(xml, report);
					packEndTag(xml, "LMS:Report");
				}
			}
		}
}
