/*
 * Keeps a fixed number of SAX XMLReaders on a shared stack so that threads can borrow and return
 * them. The constructor fills the stack with readers built by create_parser. getParser blocks
 * until a reader is free and pops it, and releaseParser pushes one back and wakes a waiting
 * thread. replaceParser builds a fresh reader when a null is handed back, which keeps the pool at
 * its full count. Every stack access synchronizes on the stack itself, which is also the monitor
 * used for wait and notify.
 */
package cl.LMS.server;

import cl.LMS.exception.LMS_StartupException;
import cl.utilities.Logging.Logger;

import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

/**
 * JavaCL Class:   ParserPool 
 */

public class ParserPool  
{
   protected  Stack 	pool_d = null;
   protected  int 	pool_size_d;
   protected  String 	name_d;



   /**
    * ParserPool Constructor 
    */
   public ParserPool( String name, int  size ) throws LMS_StartupException
   {
       this.name_d = name;
       this.pool_size_d = size;
	
       Logger.log( "Creating " + name + " of size " + pool_size_d );

       //  create the stack
       pool_d = new Stack();
       (pool_d).ensureCapacity( pool_size_d );


       int i;
       // If a null reader comes back, i is decremented so that slot is retried. A factory failure
       // throws instead, which aborts construction with LMS_StartupException.
       for( i=0;  i < pool_size_d;  i++ )  
	{  	
	     XMLReader  parser;
	     parser = create_parser();
	     if (parser != null)
	     {  pool_d.push( parser );  } 
	     else
	     {  i--;  }
	}

   }

   //----------------
   private  XMLReader  create_parser() throws LMS_StartupException
   {
	// get an instance of a parser
        XMLReader parser = null;
        // A new factory is created on each call, so its settings affect only the reader built
        // here.
        SAXParserFactory spf  = SAXParserFactory.newInstance(); 
	spf.setValidating(false);
	spf.setNamespaceAware(false);

	// Obtain the parser 
	try
	{
	    // do not resolve external entities or DTDs
	    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    // These features are set on the factory before newSAXParser, so every reader in the
	    // pool gets them.
	    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    SAXParser sp         = spf.newSAXParser();
	    parser = sp.getXMLReader();
	}
	catch( Exception e )
	{
	    // Any configuration or creation exception is wrapped, keeping only its message.
	    String  msg = "Constructing Parser Pool\n " + e.getMessage();
	    throw new LMS_StartupException( msg );
        }

	return( parser );
   }


   //----------------
   public XMLReader  getParser()
   {
	XMLReader   parser = null;
	int  current_size = -1;

	synchronized( pool_d )
	{
	      // A while loop rather than an if re-checks emptiness after waking, because another woken
	      // thread may have popped the only reader first.
	      while( pool_d.empty() )
	      {
		    if (Logger.LoggingOn)
		    Logger.log(Thread.currentThread().getName() + " " + name_d + " -- all parsers busy");
		    try 
	            { 
		    	// wait releases the monitor until a push notifies. An exception during the wait is
		    	// swallowed, so the thread simply loops and waits again.
		    	pool_d.wait(); 
		    }
		    catch( Exception e){ }
	      }

	      //  get a parser from the pool.
	      current_size =  pool_d.size();
	      parser = (XMLReader)(pool_d.pop());

	}

	if (Logger.LoggingOn)
	Logger.log( "pool",
		Thread.currentThread().getName() + " " + name_d +
		" -- popped parser " + current_size);

	return( parser );
   }

   //----------------
   public void  releaseParser( XMLReader  parser )
   {
	int  current_size = -1;

	// A null would otherwise be handed out later, so a freshly built reader is pushed in its
	// place.
	if( parser == null )
	{
	     Logger.log( "ParserPool " + name_d + " "  
		       + "releaseParser:  NULL parser !!!"
		       +  "   replacing..." );

	     replaceParser();
	     return;
	}

	synchronized( pool_d )
	{  
	    pool_d.push( parser );
	    current_size =  pool_d.size();
	    // One notify per pushed reader wakes exactly one thread blocked in getParser.
	    pool_d.notify();
	}

	if (Logger.LoggingOn)
	Logger.log( "pool",
             Thread.currentThread().getName() + " " + name_d +
	     " -- released parser  " + current_size  );
   }

   //----------------
   public void replaceParser()
   {
	XMLReader   parser = null;
	int  current_size = -1;

	try
	{
	   parser = create_parser(); 
        }
	catch( LMS_StartupException e )
	{
	      // On failure nothing is pushed, and the pool stays one reader short.
	      Logger.log( "Unexpected exception creating a replacement parser" );
	      return;
	}

	synchronized( pool_d )
	{  
	    pool_d.push( parser );
	    current_size =  pool_d.size();
	    pool_d.notify();
	}

	if (Logger.LoggingOn)
	Logger.log( "pool",
             Thread.currentThread().getName() + " " + name_d +
	   " -- replacing parser "  + current_size  );
   }

 
  
} // end of class  ParserPool
