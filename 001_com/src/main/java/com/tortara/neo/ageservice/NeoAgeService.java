/*
 * Bridges the Play Age Signals API to a Unity game: requestAgeRange takes the current activity
 * from UnityPlayer, switches to the UI thread, asks a manager for an age signal and reports back
 * through IAgeRangeCallback.onResult as a JSON string. A success passes through
 * handleAgeSignalsResult, then convertToAgeRange, then sendResultToCallback, while the failure
 * paths shown end in sendErrorToCallback with a string error code. The real manager is created
 * lazily and cached in a static field that isAvailable and getManager share. The test-mode setters
 * install a fake manager holding a canned result, and getManager prefers it until disableTestMode
 * clears it, so a test mode must be set before requestAgeRange is called.
 */
package com.tortara.neo.ageservice;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;
import com.unity3d.player.UnityPlayer;

import java.util.Date;

import org.json.JSONObject;

public class NeoAgeService {
    private static final String TAG = "NeoAgeService";
    /**
     * Lower bound reported for verified users; the upper bound for them is Integer.MAX_VALUE, so
     * the reported range is 18 to 2147483647.
     */
    private static final int VERIFIED_ADULT_MIN_AGE = 18;
    
    // User status constants (matching AgeSignalsResult)
    private static final int USER_STATUS_VERIFIED = 0;
    /**
     * convertToAgeRange switches on these values, and the test-mode setters pass them to the fake
     * manager.
     */
    private static final int USER_STATUS_SUPERVISED = 1;
    private static final int USER_STATUS_SUPERVISED_APPROVAL_PENDING = 2;
    private static final int USER_STATUS_SUPERVISED_APPROVAL_DENIED = 3;
    /**
     * UNKNOWN always maps to the -1/-1 "unknown" range; DECLARED yields a "declared" range only
     * when the result carries both bounds.
     */
    private static final int USER_STATUS_UNKNOWN = 4;
    private static final int USER_STATUS_DECLARED = 5;
    
    // 결과 JSON의 status 값
    private static final String VERIFICATION_STATUS_VERIFIED = "verified";
    /**
     * Written to the "status" key of the success JSON; "unknown" is also used for a null or
     * unrecognized status and for supervised or declared results that lack a bound.
     */
    private static final String VERIFICATION_STATUS_SUPERVISED = "supervised";
    private static final String VERIFICATION_STATUS_SUPERVISED_APPROVAL_PENDING = "supervisedApprovalPending";
    private static final String VERIFICATION_STATUS_SUPERVISED_APPROVAL_DENIED = "supervisedApprovalDenied";
    private static final String VERIFICATION_STATUS_DECLARED = "declared";
    private static final String VERIFICATION_STATUS_UNKNOWN = "unknown";
    
    // 유효하지 않은 값 표현
    private static final int INVALID_AGE = -1;
    
    // 실제 AgeSignalsManager instance
    private static AgeSignalsManager ageSignalsManager;
    
    // Test mode를 위한 FakeAgeSignalsManager
    private static FakeAgeSignalsManager fakeManager;
    /**
     * setTestMode and disableTestMode set and clear this flag together with fakeManager, and
     * getManager uses the fake only when both are set.
     */
    private static boolean isTestMode = false;
    
    /**
     * Check if Age Signals API is available
     * @return true if the service is available
     */
    public static boolean isAvailable() {
        try {
            // Before Unity has an activity this returns false without trying to create a manager.
            Activity activity = UnityPlayer.currentActivity;
            if (activity == null) {
                return false;
            }
            
            // AgeSignalsManagerFactory로 서비스 가능성 확인
            if (ageSignalsManager == null) {
                // Creating the manager is the whole availability check, so any exception from the
                // factory turns into false; once the manager is cached, later calls return true
                // without checking again.
                ageSignalsManager = AgeSignalsManagerFactory.create(activity.getApplicationContext());
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Age Signals API unavailable: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Request age range from Google Play Age Signals API
     * @param callback Callback to send result back to Unity
     */
    public static void requestAgeRange(final IAgeRangeCallback callback) {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            // With no activity the error JSON is delivered at once on the calling thread, without
            // switching to the UI thread.
            sendErrorToCallback("Activity unavailable", "-100", callback);
            return;
        }
        
        // The callback fires asynchronously, so requestAgeRange returns before any result or error
        // has been delivered.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // AgeSignalsManager 가져오기 (실제 또는 테스트)
                    AgeSignalsManager manager = getManager(activity);
                    
                    // Request builder without parameters
                    AgeSignalsRequest request = AgeSignalsRequest.builder()
                        .build();
                    
                    // Listeners added without an executor run on the main thread, so both result
                    // paths deliver to the callback from there.
                    manager.checkAgeSignals(request)
                        .addOnSuccessListener(new OnSuccessListener<AgeSignalsResult>() {
                            @Override
                            public void onSuccess(AgeSignalsResult result) {
                                handleAgeSignalsResult(result, callback);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // An API exception's numeric error code is forwarded as a string
                                // in "code"; any other failure uses "-100".
                                if (e instanceof AgeSignalsException) {
                                    AgeSignalsException ase = (AgeSignalsException) e;
                                    String errorLog = String.format(
                                        "AgeSignalsException - code: %d, message: %s",
                                        ase.getErrorCode(),
                                        ase.getMessage()
                                    );
                                    Log.e(TAG, errorLog);
                                    sendErrorToCallback(ase.getMessage(), String.valueOf(ase.getErrorCode()), callback);
                                } else {
                                    Log.e(TAG, "Failed to get age signals: " + e.getMessage());
                                    sendErrorToCallback(e.getMessage(), "-100", callback);
                                }
                            }
                        });
                } catch (Exception e) {
                    // Catches failures that happen synchronously, such as creating the manager or
                    // building the request, before any task exists.
                    Log.e(TAG, "Error requesting age signals: " + e.getMessage());
                    sendErrorToCallback(e.getMessage(), "-100", callback);
                }
            }
        });
    }
    
    /**
     * Manager 가져오기 (실제 또는 테스트)
     */
    private static AgeSignalsManager getManager(Activity activity) {
        // If setting up the fake failed after it was assigned, the flag is still false and the
        // real manager is used.
        if (isTestMode && fakeManager != null) {
            Log.d(TAG, "Using FakeAgeSignalsManager for testing");
            return fakeManager;
        }
        
        // The same cached instance that isAvailable may already have created.
        if (ageSignalsManager == null) {
            ageSignalsManager = AgeSignalsManagerFactory.create(activity.getApplicationContext());
        }
        return ageSignalsManager;
    }
    
    /**
     * Process AgeSignalsResult and send it to the callback as JSON
     */
    private static void handleAgeSignalsResult(AgeSignalsResult result, IAgeRangeCallback callback) {
        try {
            // The accessors return boxed values that may be null; String.format prints a null as
            // "null" in the log line.
            Integer userStatus = result.userStatus();
            Integer lowerBound = result.ageLower();
            Integer upperBound = result.ageUpper();
            String installId = result.installId();
            Date approvalDate = result.mostRecentApprovalDate();
            
            // 로깅
            String resultLog = String.format(
                "Age Signals result - status: %s, lower: %s, upper: %s, installId: %s, approvalDate: %s",
                userStatus, lowerBound, upperBound, installId, approvalDate
            );
            Log.d(TAG, resultLog);
            
            // 나이 범위 데이터로 변환
            AgeRangeData ageRange = convertToAgeRange(userStatus, lowerBound, upperBound);
            sendResultToCallback(
                ageRange.lowerBound, 
                ageRange.upperBound, 
                ageRange.isDeclined, 
                ageRange.verificationStatus,
                installId,
                approvalDate,
                callback
            );
        } catch (Exception e) {
            // Any exception while reading or converting the result becomes an error JSON with code
            // "-100" rather than a success.
            Log.e(TAG, "Error processing age signals result: " + e.getMessage());
            sendErrorToCallback(e.getMessage(), "-100", callback);
        }
    }
    
    /**
     * Convert Play Age Signals API result to standardized age range format
     */
    private static AgeRangeData convertToAgeRange(Integer userStatus, Integer ageLower, Integer ageUpper) {
        if (userStatus == null) {
            // A missing status is treated the same as an unknown one: bounds -1/-1, status
            // "unknown".
            return createDeclinedRange(VERIFICATION_STATUS_UNKNOWN, false);
        }
        
        switch (userStatus) {
            // Bounds from the API are ignored here; the range is fixed at the adult minimum to
            // Integer.MAX_VALUE.
            case USER_STATUS_VERIFIED:
                // Verified adult (18 or over)
                return new AgeRangeData(
                    VERIFIED_ADULT_MIN_AGE, 
                    Integer.MAX_VALUE,
                    false,
                    VERIFICATION_STATUS_VERIFIED
                );
                
            // For example, lower 13 and upper 15 give {13, 15, "supervised"}; if either bound is
            // null the result is the -1/-1 "unknown" range instead.
            case USER_STATUS_SUPERVISED:
                // Supervised user (age range provided if available)
                if (ageLower != null && ageUpper != null) {
                    return new AgeRangeData(
                        ageLower,
                        ageUpper,
                        false,
                        VERIFICATION_STATUS_SUPERVISED
                    );
                }
                return createDeclinedRange(VERIFICATION_STATUS_UNKNOWN, false);
                
            // The pending and denied cases pass the API bounds straight through with their own
            // status strings.
            case USER_STATUS_SUPERVISED_APPROVAL_PENDING:
                // Parent approval pending
                return new AgeRangeData(
                    ageLower,
                    ageUpper,
                    false,
                    VERIFICATION_STATUS_SUPERVISED_APPROVAL_PENDING
                );
                
            case USER_STATUS_SUPERVISED_APPROVAL_DENIED:
                // Parent denied approval
                return new AgeRangeData(
                    ageLower,
                    ageUpper,
                    false,
                    VERIFICATION_STATUS_SUPERVISED_APPROVAL_DENIED
                );
                
            case USER_STATUS_UNKNOWN:
                // Age unknown - no valid age range available
                return createDeclinedRange(VERIFICATION_STATUS_UNKNOWN, false);
                
            // Same rule as SUPERVISED: both bounds must be present, otherwise the range falls back
            // to "unknown".
            case USER_STATUS_DECLARED:
                // User declared (age range used only if present)
                if (ageLower != null && ageUpper != null) {
                    return new AgeRangeData(
                        ageLower,
                        ageUpper,
                        false,
                        VERIFICATION_STATUS_DECLARED
                    );
                }
                return createDeclinedRange(VERIFICATION_STATUS_UNKNOWN, false);
                
            default:
                // Any status code outside 0 to 5 also falls back to the -1/-1 "unknown" range.
                return createDeclinedRange(VERIFICATION_STATUS_UNKNOWN, false);
        }
    }
    
    /**
     * Create a declined/unknown age range
     */
    private static AgeRangeData createDeclinedRange(String status, boolean isDeclined) {
        // Both bounds use the -1 sentinel; every call in this class passes false, so isDeclined in
        // the JSON is false on each path shown.
        return new AgeRangeData(
            INVALID_AGE,
            INVALID_AGE,
            isDeclined,
            status
        );
    }
    
    /**
     * Send successful result to callback in expected JSON format
     */
    private static void sendResultToCallback(int lowerBound, int upperBound, boolean isDeclined, String status, String installId, Date mostRecentApprovalDate, IAgeRangeCallback callback) {
        try {
            // 결과 JSON 생성
            JSONObject response = new JSONObject();
            // A verified user, for example, produces success true, lowerBound 18, upperBound
            // 2147483647, isDeclined false, status "verified", plus the two fields below.
            response.put("success", true);
            response.put("lowerBound", lowerBound);
            response.put("upperBound", upperBound);
            response.put("isDeclined", isDeclined);
            response.put("status", status);
            
            // Add Play Age Signals specific fields
            if (installId != null) {
                response.put("installId", installId);
            } else {
                // org.json drops a key put with a Java null, so JSONObject.NULL keeps the key
                // present as an explicit JSON null.
                response.put("installId", JSONObject.NULL);
            }
            
            if (mostRecentApprovalDate != null) {
                // Sent as milliseconds since the epoch, not as a formatted date.
                response.put("mostRecentApprovalDate", mostRecentApprovalDate.getTime());
            } else {
                response.put("mostRecentApprovalDate", JSONObject.NULL);
            }
            
            String jsonString = response.toString();
            Log.d(TAG, "Sending result to callback: " + jsonString);
            // If the callback throws, the exception is only logged below and no error JSON is sent
            // in its place.
            callback.onResult(jsonString);
        } catch (Exception e) {
            Log.e(TAG, "Error sending result to callback: " + e.getMessage());
        }
    }
    
    /**
     * Send error response to callback in expected JSON format
     */
    private static void sendErrorToCallback(String errorMessage, String errorCode, IAgeRangeCallback callback) {
        try {
            // 에러 JSON 생성
            JSONObject errorResponse = new JSONObject();
            errorResponse.put("success", false);
            // org.json drops the "error" key when the message is null, which can happen because
            // exception messages may be null.
            errorResponse.put("error", errorMessage);
            // Unlike the success fields, the code is a string, for example "-100" rather than
            // -100.
            errorResponse.put("code", errorCode);
            
            String jsonString = errorResponse.toString();
            Log.d(TAG, "Sending error to callback: " + jsonString);
            callback.onResult(jsonString);
        } catch (Exception e) {
            Log.e(TAG, "Error sending error to callback: " + e.getMessage());
        }
    }
    
    /**
     * Internal data structure for age range information
     */
    private static class AgeRangeData {
        /**
         * Immutable carrier between convertToAgeRange and sendResultToCallback; the -1 sentinel
         * marks a missing bound.
         */
        final int lowerBound;
        final int upperBound;
        final boolean isDeclined;
        final String verificationStatus;
        
        AgeRangeData(int lowerBound, int upperBound, boolean isDeclined, String verificationStatus) {
            this.lowerBound = lowerBound;
            this.upperBound = upperBound;
            this.isDeclined = isDeclined;
            this.verificationStatus = verificationStatus;
        }
    }
    
    // =============================================================================
    // TEST MODE SUPPORT - Using FakeAgeSignalsManager
    // =============================================================================
    
    /**
     * VERIFIED 테스트 모드 설정 (18세 이상)
     */
    public static void setTestModeVerified() {
        // The verified and unknown setters set no bounds, matching convertToAgeRange, which
        // ignores bounds for those statuses.
        setTestMode(
            AgeSignalsResult.builder()
                .setUserStatus(USER_STATUS_VERIFIED)
                .build(),
            "VERIFIED (18세 이상)"
        );
    }
    
    /**
     * SUPERVISED 테스트 모드 설정 (감독됨, 나이 범위 포함)
     */
    public static void setTestModeSupervised(int lowerAge, int upperAge) {
        // The ages are passed to the builder unchecked, so a test can feed any pair through
        // convertToAgeRange.
        setTestMode(
            AgeSignalsResult.builder()
                .setUserStatus(USER_STATUS_SUPERVISED)
                .setAgeLower(lowerAge)
                .setAgeUpper(upperAge)
                .build(),
            String.format("SUPERVISED (%d-%d)", lowerAge, upperAge)
        );
    }
    
    /**
     * SUPERVISED_APPROVAL_PENDING 테스트 모드 설정 (부모 승인 대기 중)
     */
    public static void setTestModeApprovalPending(int lowerAge, int upperAge) {
        setTestMode(
            AgeSignalsResult.builder()
                .setUserStatus(USER_STATUS_SUPERVISED_APPROVAL_PENDING)
                .setAgeLower(lowerAge)
                .setAgeUpper(upperAge)
                .build(),
            String.format("SUPERVISED_APPROVAL_PENDING (%d-%d)", lowerAge, upperAge)
        );
    }
    
    /**
     * SUPERVISED_APPROVAL_DENIED 테스트 모드 설정 (부모 승인 거부됨)
     */
    public static void setTestModeApprovalDenied(int lowerAge, int upperAge) {
        setTestMode(
            AgeSignalsResult.builder()
                .setUserStatus(USER_STATUS_SUPERVISED_APPROVAL_DENIED)
                .setAgeLower(lowerAge)
                .setAgeUpper(upperAge)
                .build(),
            String.format("SUPERVISED_APPROVAL_DENIED (%d-%d)", lowerAge, upperAge)
        );
    }
    
    /**
     * DECLARED 테스트 모드 설정 (사용자 선언)
     */
    public static void setTestModeDeclared(int lowerAge, int upperAge) {
        setTestMode(
            AgeSignalsResult.builder()
                .setUserStatus(USER_STATUS_DECLARED)
                .setAgeLower(lowerAge)
                .setAgeUpper(upperAge)
                .build(),
            String.format("DECLARED (%d-%d)", lowerAge, upperAge)
        );
    }
    
    /**
     * UNKNOWN 테스트 모드 설정 (나이 불명)
     */
    public static void setTestModeUnknown() {
        setTestMode(
            AgeSignalsResult.builder()
                .setUserStatus(USER_STATUS_UNKNOWN)
                .build(),
            "UNKNOWN"
        );
    }
    
    /**
     * FakeAgeSignalsManager를 사용한 테스트 모드 설정
     */
    private static void setTestMode(AgeSignalsResult result, String description) {
        try {
            // FakeAgeSignalsManager 생성 및 설정
            fakeManager = new FakeAgeSignalsManager();
            fakeManager.setNextAgeSignalsResult(result);
            isTestMode = true;
            
            Log.d(TAG, "Test mode enabled: " + description);
        } catch (Exception e) {
            Log.e(TAG, "Error setting test mode " + description + ": " + e.getMessage());
        }
    }
    
    /**
     * 테스트 모드 해제 (실제 API 사용)
     */
    public static void disableTestMode() {
        // The next getManager call falls back to the cached real manager, creating it if needed.
        isTestMode = false;
        fakeManager = null;
        Log.d(TAG, "Test mode disabled");
    }
    
    /**
     * 현재 테스트 모드 상태 확인
     */
    public static boolean isTestModeEnabled() {
        return isTestMode;
    }
}
