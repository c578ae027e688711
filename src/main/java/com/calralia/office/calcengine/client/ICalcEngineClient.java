package com.calralia.office.calcengine.client;

import com.calralia.office.tools.logging.ELogLevel;

/**
 * The client API used to communicate with the calc engine.
 */
public interface ICalcEngineClient
{
    //================================================================================
    /**
     * Creates a new document with the given id.
     * 
     * @throws Exception
     */
    void createDocument(String sDocumentID) 
    		throws Exception;

    //================================================================================
    /**
     * Destroys the document in the calc engine.
     * 
     * @throws Exception
     */
    void destroyDocument(String sDocumentID) 
    		throws Exception;

    //================================================================================
    /**
     * Sends an operation to the calc engine and waits for the result.
     * 
     * @param sDocumentID
     * 			  The id of the document
     * @param sOperation
     *            A JSON formatted operation.
     * @param sResult
     * 			  The returned result.
     */
    ECalcEngineError executeOperation(String sDocumentID, String sOperation, StringBuffer sResult) 
    		throws Exception;

    //================================================================================
	/**
	 * Restores an empty document from an array of JSON strings.
	 * 
	 * @param sDocumentID
	 * 				The UID of the document
	 * @param lRestoreData
	 * 			    A list of JSON formatted strings, they will be treated as operations,
	 * 			    to restore a document from already send ops.
	 */
	ECalcEngineError restoreDocument(String sDocumentID, String... lRestoreData) 
			throws Exception;
	
    //================================================================================
	/**
	 * Copies a data selection
	 * 
	 * @param sDocumentID
	 * 				The UID of the document
	 */
	ECalcEngineError copy(String sDocumentID, CalcEngineClipBoardEvent aEvent) 
			throws Exception;
	
    //================================================================================
	/**
	 * Pastes the calc engines internal clipboard to the client.
	 * 
	 * @param sDocumentID
	 * 				The UID of the document
	 */
	ECalcEngineError paste(String sDocumentID, CalcEngineClipBoardEvent aEvent) 
			throws Exception;


    //================================================================================
    /**
     * Sends a version request to the calc engine.
     * 
     * @throws Exception
     */
    String getVersion()
    		throws Exception;

    //================================================================================
    /**
     * Sets a new loglevel.
     * 
     * @param eLogLevel
     * 			New log level.
     */
    void setLogLevel(ELogLevel eLogLevel)
    		throws Exception;

    //================================================================================
    /**
     * Wants to shoutdown the client ...
     * E.g. connected clients should disconnect here ...
     * local clients can be freed here too.
     */
    void dispose()
    		throws Exception;
}
