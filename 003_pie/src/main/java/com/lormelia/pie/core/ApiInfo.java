package com.lormelia.pie.core;

import com.lormelia.pie.util.IndexMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * API information class.
 * 
 */
public class ApiInfo implements Serializable{
    
    /**
     * Nested information about API parameter
     */
    public static class ApiParameter implements Serializable{
        /**
         * Package-visible so ApiInfo and other classes in the package can fill the fields
         * directly.
         */
        String type;
        String name;
        Integer occurs;
        String dir;
        String pic;
        
        ApiParameter(){
        }
        /**
         * Reads the param, type, dir, pic and occurs keys at the IndexMap's current index. Absent
         * keys stay null.
         */
        protected ApiParameter(IndexMap indexMap){
            name = (String) indexMap.get("param");
            type = (String) indexMap.get("type");
            dir = (String) indexMap.get("dir");
            pic = (String) indexMap.get("pic");
            
            String occursString = (String)indexMap.get("occurs");
            if(occursString != null){
                // occurs stays null when the key is missing. Text that is not a number throws
                // NumberFormatException.
                occurs = new Integer(occursString);
            }
            
        }
        
        /**
         * @return name of the parameter
         */
        public String getName() {
            return name;
        }
        /**
         * @return number of times the parameter occurs
         */
        public Integer getOccurs() {
            return occurs;
        }
        /**
         * @return the "PIC" field one usually finds in cobol
         */
        public String getPic() {
            return pic;
        }
        /**
         * @return the type of the parameter
         */
        public String getType() {
            return type;
        }
    }

    /**
     * Package-visible lists. The array getters below return a new array on each call.
     */
    List inputs = new ArrayList();
    List outputs = new ArrayList();
    private String apiName;
    private String serviceName;
    
    ApiInfo(String apiName){
        this.apiName = apiName;
    }
    
    protected ApiInfo(String serviceName, String apiName, Map params) {
        this(apiName);
        this.serviceName = serviceName;
        
        IndexMap map = new IndexMap(params);
        
        // Walks the indexed entries until one has no "param". An entry whose dir is not IN, OUT or
        // INOUT is skipped, but the index still advances.
        while(map.get("param") != null){
            String dir = (String) map.get("dir");
            if("IN".equals(dir)){
                inputs.add(new ApiParameter(map));
            }else if("OUT".equals(dir)){
                outputs.add(new ApiParameter(map));
            }else if("INOUT".equals(dir)){
                // INOUT builds two separate ApiParameter objects from the same index, one for each
                // list.
                inputs.add(new ApiParameter(map));
                outputs.add(new ApiParameter(map));
            }
            map.nextIndex();
        }
    }
    protected ApiInfo(String serviceName, String apiName, ApiResponse infoResponse) {
        this(serviceName, apiName, infoResponse.getResponseParams());
    }
    /**
     * @return the input parameters for this api
     */
    public ApiParameter[] getInputs() {
        return (ApiParameter[]) inputs.toArray( new ApiParameter[0]);
    }
    /**
     * @return the output parameters for this api
     */
    public ApiParameter[] getOutputs() {
        return (ApiParameter[]) outputs.toArray( new ApiParameter[0]);
    }
    /**
     * @return the name of this api
     */
    public String getName() {
        return apiName;
    }

    
    /**
     * @return the name of the service
     */
    public String getServiceName() {
        return serviceName;
    }
}
