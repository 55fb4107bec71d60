/*
 * Boots the Spring Boot application and registers a shared thread pool.
 */
package leak;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@SpringBootApplication
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

    /**
     * Library defaults apply: one core thread and an unbounded queue, so tasks run one at a time
     * in arrival order.
     */
    @Bean
    public ThreadPoolTaskExecutor asyncThreadPoolTaskExecutor() {
        return new ThreadPoolTaskExecutor();
    }
}
