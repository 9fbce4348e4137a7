package com.bravotra.iOne.dialogs;

import com.bravotra.iOne.accessories.AbstractAccessory;

/**
 * A WizardDialogFragment that also implements the AbstractAccessory.ChangeListener Interface.
 * It registers itself for change events of the accessory set via setAccessory() and
 * unregisters when dismissed.
 */
public abstract class WizardDialogFragmentForAccessory
        extends WizardDialogFragment
        implements AbstractAccessory.ChangeListener
{
    /**
     * dismiss uses this without a null check, so setAccessory must be called before dismiss.
     */
    protected AbstractAccessory accessory;


    @Override
    public void dismiss()
    {
        accessory.unregisterToChangeEvent(this);
        super.dismiss();
    }
    public WizardDialogFragmentForAccessory() {

    }

    public void setAccessory(AbstractAccessory accessory)
    {
        this.accessory = accessory;
        // Registers on each call. dismiss unregisters only the accessory held at that moment.
        this.accessory.registerToChangeEvent(this);
    }

}
