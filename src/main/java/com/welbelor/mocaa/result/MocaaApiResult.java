package com.welbelor.mocaa.result;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 네트워크 관련 결과를 모은 클래스.<br>
 * 1(ERROR_SUCCESS)이 성공, 1(ERROR_SUCCESS) 이외는 실패.
 */
public class MocaaApiResult {
    private int     mApiResultCode = 0;
    private JSONObject mServerResponse = null;
    private Object  mErrorObject = null;

    public MocaaApiResult(int apiResultCode, JSONObject serverResponse, Object errorObject) {
        this.mApiResultCode = apiResultCode;
        this.mServerResponse = serverResponse;
        this.mErrorObject = errorObject;
    }

    public static MocaaApiResult resultFromError(int code, Object errorObject) {
        return new MocaaApiResult(code, null, errorObject);
    }

    public static MocaaApiResult resultFromErrorCode(int code) {
        return resultFromError(code, null);
    }

    /**
     * Checked in this order. An exception wins regardless of status (100105). Any status but 200,
     * even 204, gives 100102 with the status as error object. A 200 with a parseable body gives 1.
     * An unparseable body gives 100104 with the raw body kept. Other failures give 100103.
     */
    public static MocaaApiResult resultFromHttpResult(final int httpStatus, final String responseBody, final Exception exception) {
        if (exception != null) {
            return new MocaaApiResult(100105, null, exception);
        }
        else {
            if (HttpURLConnection.HTTP_OK != httpStatus) {
                // 성공이 아닌 경우.
                return new MocaaApiResult(100102, null, httpStatus);
            }
            else {
                // JSON을 생성한다.
                try {
                    JSONObject jResult = new JSONObject(responseBody);
                    return new MocaaApiResult(1, jResult, null);

                } catch (JSONException e) {
                    // JSON 파싱 에러난 경우.
                    return new MocaaApiResult(100104, null, responseBody);

                } catch (Exception e) {
                    // 알 수 없는 에러.
                    return new MocaaApiResult(100103, null, e);
                }
            }
        }
    }

    /**
     * Returns "" with no error object. For exceptions it returns the localized message, which can
     * itself be null.
     */
    public String getErrorDescription() {
        if (null == mErrorObject) {
            return "";
        }
        else if (mErrorObject instanceof Exception) {
            return ((Exception)mErrorObject).getLocalizedMessage();

        } else {
            return mErrorObject.toString();
        }
    }

    public JSONObject getResponse() {
        return mServerResponse;
    }
    

	/**
	 * HTTP 관련 에러를 포함한 SDK에서 정한 결과코드 값.<br>
	 * 1(ERROR_SUCCESS)이 성공, 1(ERROR_SUCCESS) 이외는 실패.
	 * @return SDK에서 정한 결과코드 값.
	 */
    public int getResultCode() {
    	return mApiResultCode;
    }

	/**
	 * 서버에 명시된 오류 코드.
	 * @return 서버에 명시된 오류코드.
	 */
    public int getServerReturnCode() {
        if (null != mServerResponse) {
            // optInt yields 0 when return_code is missing or not numeric, so 0 means both that and
            // no response.
            return mServerResponse.optInt("return_code");
        }
        return 0;
    }
    

	/**
	 * 서버에 요청하기 전부터 SDK에서 결정한 내부 상태값을 가지고 있다.
	 * 1(ERROR_SUCCESS)이 성공, 1(ERROR_SUCCESS) 이외는 실패고 그에 따른 값을 가진다.<br>
	 * #getServerReturnCode 는 서버 연동후에서 처리결과입니다.<br>
	 * #getResultCode 는 서버 연동과 관련된 결과입니다.<br>
	 * @return true 이면 성공, false 이면 실패.
	 */
	public boolean isSuccess() {
		return (1 == mApiResultCode);
	}

    /**
     * 서버로부터 받은 응답을 교체한다.
     */
    public void setResponse(JSONObject response) {
        mServerResponse = response;
    }
    
    /**
     * Null response or error is written as "". Returns null only if a put fails.
     */
    public JSONObject toJSON() {
    	try {
	    	JSONObject json = new JSONObject();
	        json.put("ResultCode", mApiResultCode);
	        json.put("Response", (null != mServerResponse) ? mServerResponse : "");
	        json.put("ErrorDescription", (null != mErrorObject) ? mErrorObject.toString() : "");
	        return json;
    	} catch (JSONException e) {
    		return null;
    	}
    }
    
    public String toResultDescription() {
	    StringBuilder resultDescription = new StringBuilder();
	    // has Result Code.
        resultDescription.append(String.format("ResultCode:%d", mApiResultCode));
        resultDescription.append("\n");
        // result status.
        if ( (1 == mApiResultCode) && (null != mServerResponse) ) {
        	// Response JSON parsing if succeeded to call server APIs.
        	resultDescription.append("<Response>\n");
        	try {
        		resultDescription.append(mServerResponse.toString(2));
        	} catch (JSONException e) {}
        	resultDescription.append("\n");
        }
	    
        if (null != mErrorObject) {
        	// has error object.
            resultDescription.append("<Error>\n");
            // Uses toString, not the localized message that getErrorDescription uses.
            resultDescription.append(mErrorObject.toString());
        }

        return resultDescription.toString();
    }
}
