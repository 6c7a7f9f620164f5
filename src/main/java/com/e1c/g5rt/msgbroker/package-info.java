@ParametersAreNonnullByDefault
package com.e1c.g5rt.msgbroker;

import com.e1c.annotations.ParametersAreNonnullByDefault;
