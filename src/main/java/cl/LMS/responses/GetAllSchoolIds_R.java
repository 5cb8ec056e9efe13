package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;

import java.util.Iterator;
import java.util.List;

/**
 * This class represents the GetAllSchoolIds response.  It allocates the response
 * and packs any data into the proper structure for writing to the State Server.
 */
public class GetAllSchoolIds_R extends LMS_Response
{
	private List ids_list_d = null;  
	    
    /**
     * The constructor uses the input parameters to create a
     * GetAllSchoolIds response to a GetAllSchoolIds request.
     */
    public GetAllSchoolIds_R(String request_id,
				     			   List schoolIdList,
				     			   LMS_Exception msg)
    {
    	super(request_id, msg);
    	
    	if( schoolIdList != null )
    		ids_list_d = schoolIdList;
	}  


    /**
     * Packs the response content.
     */
    protected void packResponseContents( StringBuffer xml)
	{
    	String id = null;
    	if(ids_list_d == null)
    		return;
    	
    	Iterator itr = ids_list_d.iterator();
    	
    	while(itr.hasNext() )
    	{
    		id = (String) itr.next();
    		include_tag_id(xml, id, "LMS:School", true);
    	}
	}	
}
