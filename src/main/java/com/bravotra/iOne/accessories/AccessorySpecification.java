package com.bravotra.iOne.accessories;

public class AccessorySpecification {

    //returns if the device can be an eligible accessory. Therefore all the decodable device tags are processed through
    // this function and if return true the proper accessory object is initialized.
    public static boolean accessoryIsEligibleByDeviceTag(String deviceTag){
        // Null tags are never eligible. Tags matched only by a name ("iLink", "M50", "J-Box BTLE",
        // "JBOX") pass here but fall to the ILinkAccessory default in instantiateAccessory.
        boolean isEligible = false;

        if(deviceTag==null){
            return isEligible;
        }

        if (deviceTag.startsWith("iLink") || deviceTag.startsWith("M50") ){
            isEligible = true;
        }
        if (deviceTag.contains("J-Box BTLE") || deviceTag.contains("JBOX")){
            isEligible = true;
        }
        if (deviceTag.contains("0000067E")){ //J-Box
            isEligible = true;
        }
        if (deviceTag.contains("27E")){ //iLink
            isEligible = true;
        }
        if (deviceTag.contains("0000077E")){ //M100_1Wire
            isEligible = true;
        }
        if (deviceTag.contains("0100077E")){ //M100_RS400
            isEligible = true;
        }

        return isEligible;
    }

}
