/*
 * Command-line runner that starts the compensation loop only when its arguments differ from the
 * application's own launch arguments and the first argument is run, compared without case.
 */
package com.drarenor.app.eai.fasynctask.compensation;

import java.util.Arrays;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.CommandLineRunner;
import org.springframework.core.Ordered;

public class CompensationStartUpEvent implements CommandLineRunner, Ordered {

    private CompensationService compensationService;
    private ApplicationArguments applicationArguments;

    public CompensationStartUpEvent(CompensationService compensationService,
                                    ApplicationArguments applicationArguments) {
        this.compensationService = compensationService;
        this.applicationArguments = applicationArguments;
    }

    @Override
    public void run(String... args) throws Exception {
        // 排除jar的啟動參數
        if (Arrays.equals(args, applicationArguments.getSourceArgs())) {
            // Arguments equal to the launch arguments mean the standard startup call, which is
            // ignored, so launching with run alone also stops here.
            return;
        }
        // 判斷第一個啟動參數為 run
        if (!"run".equalsIgnoreCase(args[0])) {
            return;
        }
        // 啟動補償排程
        compensationService.startUp();
    }

    @Override
    public int getOrder() {
        return 0;
    }

}
