/*
 * Parses three JSON reply types into typed objects with Gson, where each @SerializedName ties a
 * field to its JSON key. A hello reply nests job entries, which callers read in the JobInfo2 form
 * that JobFactory accepts. Each parse method creates a fresh Gson, logs the result, and returns
 * null instead of throwing when the text is not valid JSON for the type.
 */
package com.sollevel.cnc.response;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.cytaren.proguard.NonObfuscateable;
import com.sollevel.jsonlog.cnc.CncLog;

import java.util.HashMap;

public class CncResponseParser
{
    /**
     * One job inside a hello reply; the "type" field is kept here but JobInfo2 does not expose it.
     */
    class JobEntry implements JobInfo2, NonObfuscateable
    {
        @SerializedName("id")
        private String jobId;
        @SerializedName("command")
        private String command;
        @SerializedName("type")
        private String jobType;
        /**
         * A reply without "data" leaves this null, which BaseJob's lookup treats as having no
         * keys.
         */
        @SerializedName("data")
        private HashMap<String, String> jobData;

        public String getCommand()
        {
            return command;
        }

        public HashMap<String, String> getJobData()
        {
            return jobData;
        }

        public String getJobId()
        {
            return jobId;
        }

        public String getJobType()
        {
            return jobType;
        }
    }

    /**
     * Reply to a hello: status, the job list, a next-poll value and a token. Fields absent from
     * the JSON keep Java defaults: 0 for the numbers, null for the strings and the job array.
     */
    public class HelloResponse implements HelloResponseInfo, NonObfuscateable
    {
        @SerializedName("version")
        private int version;
        @SerializedName("messageId")
        private String messageId;
        @SerializedName("statusCode")
        private int statusCode;
        @SerializedName("jobs")
        private JobEntry[] jobs;
        @SerializedName("nextPoll")
        private long nextPoll;
        @SerializedName("cncToken")
        private String cncToken;

        /**
         * Private, so outside code gets instances only through the parse methods.
         */
        private HelloResponse()
        {
        }

        public JobInfo2[] getJobs()
        {
            // Returns null when the reply has no "jobs" field, so callers must check before
            // iterating.
            return jobs;
        }

        public String getCncToken()
        {
            return cncToken;
        }

        public int getStatusCode()
        {
            return statusCode;
        }

        public long getNextPoll()
        {
            return nextPoll;
        }

        public int getVersion()
        {
            return version;
        }

        public String getMessageId()
        {
            return messageId;
        }
    }

    /**
     * Reply acknowledging a message, carrying a text status and a numeric status code.
     */
    public class MessageAckResponse implements MessageAckInfo, NonObfuscateable
    {
        @SerializedName("version")
        private int version;
        @SerializedName("messageId")
        private String messageId;
        @SerializedName("status")
        private String status;
        @SerializedName("statusCode")
        private int statusCode;

        private MessageAckResponse()
        {
        }

        public String getStatus()
        {
            return status;
        }

        public int getStatusCode()
        {
            return statusCode;
        }

        public int getVersion()
        {
            return version;
        }

        public String getMessageId()
        {
            return messageId;
        }
    }

    public HelloResponse parseHelloResponse(String json)
    {
        HelloResponse response = null;
        try
        {
            // Gson returns null for empty input, so a null result means either empty text or the
            // failure caught below.
            response = new Gson().fromJson(json, HelloResponse.class);
            CncLog.d("SMC.CncResponseParser", "Cnc parsed hello response:", response);
        }
        catch (JsonSyntaxException e)
        {
            // Logs only the message and falls through, leaving response null.
            CncLog.e(e.getMessage());
        }
        return response;
    }

    /**
     * Reply acknowledging jobs, with their ids under "jobIds".
     */
    public class JobAckResponse implements JobAckInfo, NonObfuscateable
    {
        @SerializedName("version")
        private int version;
        @SerializedName("messageId")
        private String messageId;
        @SerializedName("status")
        private String status;
        @SerializedName("jobIds")
        private String[] jobIds;
        @SerializedName("statusCode")
        private int statusCode;

        private JobAckResponse()
        {
        }

        /**
         * Returns the whole "jobIds" array despite the singular name; null when the field is
         * absent.
         */
        public String[] getJobId()
        {
            return jobIds;
        }

        public String getStatus()
        {
            return status;
        }

        public int getStatusCode()
        {
            return statusCode;
        }

        public int getVersion()
        {
            return version;
        }

        public String getMessageId()
        {
            return messageId;
        }
    }

    public JobAckResponse parseJobAckResponse(String json)
    {
        JobAckResponse response = null;
        try
        {
            // Same pattern as parseHelloResponse: null on empty or malformed text.
            response = new Gson().fromJson(json, JobAckResponse.class);
            CncLog.d("SMC.CncResponseParser", "Cnc parsed job ack response:",response);
        }
        catch (JsonSyntaxException e)
        {
            CncLog.e(e.getMessage());
        }
        return response;
    }

    public MessageAckResponse parseMessageAckResponse(String json)
    {
        MessageAckResponse response = null;
        try
        {
            // A type mismatch, such as text where "statusCode" expects a number, also raises
            // JsonSyntaxException and yields null.
            response = new Gson().fromJson(json, MessageAckResponse.class);
            CncLog.d("SMC.CncResponseParser", "Cnc parsed message ack response:",response);
        }
        catch (JsonSyntaxException e)
        {
            CncLog.e(e.getMessage());
        }
        return response;
    }
}
