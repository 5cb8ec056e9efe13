/*
 * Answers a request for a unit's introduction and summary text within a curriculum. The parser
 * calls startElement for each element and it records the curriculum and unit ids, so parsing must
 * finish before handleMessage reads them. handleMessage opens a read transaction, loads the
 * curriculum and unit through curriculum_manager_d, takes each text from the curriculum-unit link,
 * and falls back to the store when the link has none. It then commits, releases the transaction
 * and returns both texts; on a handled failure it returns null texts together with the exception.
 */
package cl.LMS.server;

import cl.LMS.exception.LMS_BadCurriculum;
import cl.LMS.exception.LMS_TransactionFailure;
import cl.LMS.responses.GetUnitIntroductionSummary_R;
import cl.LMS.responses.LMS_Response;
import cl.common.CL_Curriculum;
import cl.common.CL_Curriculum_Unit;
import cl.common.CL_Unit;
import cl.utilities.Logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Handle "getUnitIntroductionSummary" message 
  */
class GetUnitIntroductionSummary extends LMS_MessageHandler {
    /** Unique id for the unit in the curriculum */
    private String unit_id_d;

    /**
     * Joins the two ids into a short trace; for curriculum "c1" and unit "u7" the result is
     * "GetUnitIntroSummary (c1, u7 )", with a space before the closing bracket.
     */
    protected String toDebugString() {
        StringBuffer buf = new StringBuffer();

        buf.append("GetUnitIntroSummary (");
        buf.append(curriculum_id_d);
        buf.append(", ");
        buf.append(unit_id_d);
        buf.append(" )");

        return buf.toString();
    }

    protected LMS_Response handleMessage() {
        String introText = null, summaryText = null;
        CL_Curriculum curr = null;
        CL_Unit	unit = null;
        CL_Curriculum_Unit currUnit = null;

        // Each path out of this method ends the transaction and then hands it back to
        // transaction_handler_d, so no transaction is left held after a handled failure.
        ILMS_Transaction trans = transaction_handler_d.getReadTransaction();

        try {
            trans.startTransaction();

            // get the curriculum 
            curr = curriculum_manager_d.loadCurriculum(trans, curriculum_id_d);
            // get the curriculum unit
            unit = curriculum_manager_d.loadUnit(trans, unit_id_d);
            // The texts are read from this curriculum-unit link, not from the unit itself, so the
            // same unit can carry different text in each curriculum.
            currUnit = curr.findCurriculum_Unit(unit);

            introText = currUnit.getIntroductionText();
            // Null on the link means the text was not present there, so it is loaded from the
            // store; the loaded value can still be null.
            if(introText == null) {
                introText =
                curriculum_manager_d.loadUnitIntroduction(trans, curr, unit);
            }

            summaryText = currUnit.getSummaryText();
            if(summaryText == null) {
                summaryText =
                curriculum_manager_d.loadUnitSummary(trans, curr, unit);
            }

            // Missing texts are only logged, not treated as errors, so the response may carry a
            // null introduction, a null summary or both.
            if(Logger.LoggingOn) {
                if(introText == null) {
                    Logger.log("GetUnitIntroductionSummary : no introduction"+ 
                        " for  unit "+ unit.getId() + " in curriculum " +
                        curr.getId());
                }
                if(summaryText == null) {
                    Logger.log("GetUnitIntroductionSummary : no summary"+ 
                        " for  unit "+ unit.getId() + " in curriculum " +
                        curr.getId());
                }
            }
        }
        catch(LMS_TransactionFailure e) {
            // A transaction failure is logged with its stack details; a bad curriculum below is
            // returned without logging.
            Logger.log("transaction could not be started");
            Logger.log(e);
            trans.abortTransaction();
            transaction_handler_d.releaseTransaction(trans);
            trans = null;
            // The exception travels in the response in place of the texts, so the caller sees the
            // error rather than an empty result.
            return new GetUnitIntroductionSummary_R(message_type_d, null, null, e);
        }
        catch(LMS_BadCurriculum e) {
            trans.abortTransaction();
            transaction_handler_d.releaseTransaction(trans);
            trans = null;
            return new GetUnitIntroductionSummary_R(message_type_d, null, null, e);
        }
        // The commit comes only after both texts are resolved, and the release follows the commit.
        trans.commitTransaction();
        transaction_handler_d.releaseTransaction(trans);

        return new GetUnitIntroductionSummary_R(message_type_d, introText, summaryText,
                                      null);
    }

    public void startElement(String uri, String localName,
                                String qName, Attributes attributes)
            throws SAXException {
        // Clears the buffered element text at each new element so text from an earlier element is
        // not carried over.
        contents_d.reset();

        // Matching is on the full prefixed name, so "LMS:Curriculum" must appear exactly; other
        // elements are ignored, and a repeated element overwrites the id taken before.
        if(qName.equals("LMS:Curriculum")) {
            curriculum_id_d = attributes.getValue("id");
        }
        else if(qName.equals("LMS:Unit")) {
            unit_id_d = attributes.getValue("id");
        }
    }

}
