// Stand-in for the JNI binding of the native calc engine, which cannot be had here. It computes
// nothing: it keeps each document's operations in memory and runs each operation through
// JOperation.
package com.calralia.office.calcengine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JCalcDocumentWrapper
{
    private JCalcDocumentWrapper()
    {
    }

    public static synchronized boolean createDocument(String sHandle)
    {
        return m_gDocuments.putIfAbsent(sHandle, new ArrayList<>()) == null;
    }

    public static synchronized boolean destroyDocument(String sHandle)
    {
        return m_gDocuments.remove(sHandle) != null;
    }

    public static synchronized String getAllHandles()
    {
        return String.join(",", m_gDocuments.keySet());
    }

    public static String getVersion()
    {
        return "calc engine stand-in 1.0";
    }

    public static synchronized void setLogLevel(int nLevel)
    {
        m_gLogLevel = nLevel;
    }

    /**
     * A copy answers the operations the document holds, a paste appends and answers the
     * operations it carries, any other operation is appended and answered as given. "" is the
     * native failure answer.
     */
    public static synchronized String executeOperation(String sHandle, String sOperationsJSON)
    {
        List<JSONObject> lDocument = m_gDocuments.get(sHandle);
        try
        {
            JSONArray lOperations = new JSONObject(sOperationsJSON).getJSONArray("operations");
            JSONArray lAnswers    = new JSONArray();
            for (int i = 0; i < lOperations.length(); ++i)
            {
                JSONObject aOp        = lOperations.getJSONObject(i);
                JOperation aOperation = new JOperation(aOp);
                String     sName      = aOperation.getName();
                if (lDocument == null || sName.isEmpty())
                    return "";

                boolean bClipboard = sName.equals("copy") || sName.equals("paste");
                if (sName.equals("copy"))
                    aOperation.setResult(impl_wrap(new JSONArray(lDocument)));
                else if (sName.equals("paste"))
                {
                    JSONArray lPasted = aOp.getJSONArray("operations");
                    lPasted.forEach(aPasted -> lDocument.add((JSONObject) aPasted));
                    aOperation.setResult(impl_wrap(lPasted));
                }
                else
                {
                    lDocument.add(aOp);
                    aOperation.setResult(aOperation.getCommand());
                }

                // copy and paste answer their operations, any other operation itself
                if (bClipboard)
                    aOperation.getResult().getJSONArray("operations").forEach(lAnswers::put);
                else
                    lAnswers.put(aOperation.getResult());
            }
            return impl_wrap(lAnswers);
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    private static String impl_wrap(JSONArray lOperations)
    {
        return new JSONObject().put("operations", lOperations).toString();
    }

    private static final Map<String, List<JSONObject>> m_gDocuments = new LinkedHashMap<>();

    private static int m_gLogLevel = 0;
}
